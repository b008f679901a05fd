/*
 * Unit tests for the version types and file helpers the updater builds on. They cover SemVersion
 * precedence, ProductVersion parsing, the version lock and Java version parsing. They also cover
 * Java package names and archive formats, JavaInstallation's release and verify files, and
 * PathUtil with NotEnoughSpaceException.
 */
package com.fennerix.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionsAndFilesTest {
	@TempDir
	Path tmp;

	@Test
	void semVersionPrecedenceAndVersionLock() {
		// Each entry must sort strictly before the next. The list covers numeric against
		// alphanumeric fields, field count, multi-digit numbers, release after pre-release, and
		// minor 10 after minor 1 as numbers.
		String[] ordered = { "1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta.2", "1.0.0-beta.11",
				"1.0.0-rc.1", "1.0.0", "1.10.0" };
		for (int i = 1; i < ordered.length; i++) {
			assertTrue(new SemVersion(ordered[i - 1]).compareTo(new SemVersion(ordered[i])) < 0, ordered[i]);
		}
		// compareTo ignores the build part but equals does not.
		assertEquals(0, new SemVersion("2.4.0+1375").compareTo(new SemVersion("2.4.0")));
		assertNotEquals(new SemVersion("2.4.0+1375"), new SemVersion("2.4.0"));
		assertThrows(IllegalArgumentException.class, () -> new SemVersion("2.4"));
		// A product version needs a numeric build part.
		assertThrows(IllegalArgumentException.class, () -> new ProductVersion("2.4.0"));

		// Versions at or below the lock pass with null, with the build ignored; a higher version
		// gives the refusal text.
		assertNull(ProductVersionLock.canUpdate("2.4.0", new SemVersion("2.4.0+1375")));
		assertNull(ProductVersionLock.canUpdate("2.4.0", new SemVersion("2.3.0+1")));
		assertEquals("Available update '2.5.0+1' not allowed due to version lock: 2.4.0",
				ProductVersionLock.canUpdate("2.4.0", new SemVersion("2.5.0+1")));
	}

	@Test
	void javaVersionsAndPackageNames() {
		// The old 1.x scheme maps to the feature number, so 1.8.0_181-b13 becomes 8.0.181+13, and
		// a bare 17 gets zero minor and patch.
		assertEquals(new SemVersion("8.0.181+13"), new JavaVersion("1.8.0_181-b13").toSemVersion());
		assertEquals(new SemVersion("13.0.1+9"), new JavaVersion("13.0.1+9").toSemVersion());
		assertEquals(new SemVersion("17.0.0"), new JavaVersion("17").toSemVersion());
		// The early-access tag is dropped and the build number 35 is kept.
		assertEquals(new SemVersion("21.0.0+35"), new JavaVersion("21-ea+35-2513").toSemVersion());
		// The parts compare as numbers, so 11.0.2 is lower than 11.0.10.
		assertTrue(new JavaVersion("11.0.2").compareTo(new JavaVersion("11.0.10")) < 0);

		JavaIdentifier id = new JavaIdentifier(JavaPackageType.jdk, Architecture.linux64, new SemVersion("17.0.2+8"));
		// A name is type_arch_version plus the platform's archive ending, tar.gz for linux64 and
		// zip for win64.
		assertEquals("jdk_linux64_17.0.2+8.tar.gz", JavaPackage.toFileName(id));
		assertEquals(id, JavaPackage.fromFile(tmp.resolve("jdk_linux64_17.0.2+8.tar.gz")).identifier());
		assertEquals("jre_win64_8.0.181+13.zip",
				new JavaPackage(tmp.resolve("x"), new JavaIdentifier(JavaPackageType.jre, Architecture.win64,
						new SemVersion("8.0.181+13")), ArchiveFormat.ZIP).toFileName());
		// Endings match regardless of case, and removeEnding keeps the case of the rest.
		assertSame(ArchiveFormat.ZIP, ArchiveFormat.of("JDK_X.ZIP"));
		assertEquals("JDK_x", ArchiveFormat.TAR_GZIP.removeEnding("JDK_x.TAR.GZ"));
		assertThrows(IllegalArgumentException.class, () -> ArchiveFormat.ZIP.removeEnding("jdk.tar.gz"));
		// macosx gets no archive format, which the test expects as IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> JavaPackage.getArchiveFormat(Architecture.macosx));
	}

	@Test
	void javaInstallationVerifyAndReleaseFiles() throws IOException {
		// Describes the JVM that runs the test.
		JavaInstallation running = JavaInstallation.getRunning();
		assertEquals(Runtime.version().feature(), running.version().major());
		assertEquals(Architecture.running(), running.architecture());

		Path jre = Files.createDirectories(tmp.resolve("jdk/jre"));
		// The release file sits one level above the jre folder, and its values keep their quotes.
		Files.writeString(tmp.resolve("jdk/release"), "JAVA_VERSION=\"17.0.2\"\n");
		JavaInstallation installed = new JavaInstallation(jre, running);
		assertEquals("\"17.0.2\"", installed.readReleaseProps().getProperty("JAVA_VERSION"));
		// Without a stored result the string is NO; a message is appended after a colon.
		assertEquals("NO", installed.getVerifiedString());
		installed.setVerifyResult(JavaInstallation.VerifyResult.FAILED_EXECUTE, "exit 1");
		assertEquals("FAILED_EXECUTE: exit 1", installed.getVerifiedString());
		installed.setVerifyResult(JavaInstallation.VerifyResult.OK, null);
		// A new JavaInstallation on the same folder reads OK, so the verify result outlives the
		// object.
		assertEquals("OK", new JavaInstallation(jre, running).getVerifiedString());
	}

	@Test
	void pathUtilAndSpaceErrors() throws IOException {
		Path src = Files.createDirectories(tmp.resolve("src/sub"));
		Files.writeString(src.resolve("a.txt"), "a");
		PathUtil.copyRecursive(tmp.resolve("src"), tmp.resolve("dest"), true);
		assertEquals("a", Files.readString(tmp.resolve("dest/sub/a.txt")));
		PathUtil.deleteRecursive(tmp.resolve("dest"));
		assertFalse(Files.exists(tmp.resolve("dest")));

		// A path that does not exist yet still reports usable space above zero.
		assertTrue(PathUtil.usableSpace(tmp.resolve("not/yet")) > 0);
		// No disk has Long.MAX_VALUE bytes free, so checkSpace throws here.
		assertThrows(NotEnoughSpaceException.class, () -> PathUtil.checkSpace(tmp, Long.MAX_VALUE));
		// parse recognises the out-of-space message and returns other errors unchanged, as the
		// same instance.
		assertTrue(NotEnoughSpaceException.parse(new IOException("No space left on device"), tmp) instanceof NotEnoughSpaceException);
		IOException other = new IOException("Permission denied");
		assertSame(other, NotEnoughSpaceException.parse(other, tmp));
	}
}
