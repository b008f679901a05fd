/*
 * Unit tests for UpdateStorage on a temporary install folder. They cover storing product and Java
 * packages through its output streams, picking the update, cleaning downloads and keeping state in
 * updater.props. The helpers write a tiny zip whose only entry is
 * product/configuration/config.ini, so each test can vary the config text.
 */
package com.fennerix.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateStorageTest {
	@TempDir
	Path install;

	/**
	 * The single entry sits below a top folder, the layout that getRequiredJavaVersion strips.
	 */
	static void writeZip(OutputStream target, String configIni) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(target)) {
			zip.putNextEntry(new ZipEntry("product/configuration/config.ini"));
			zip.write(configIni.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
	}

	ProductPackage store(UpdateStorage storage, String version, String configIni) throws IOException {
		// getPackage is read only after writeZip has closed the stream.
		UpdateStorage.UpdateOutputStream<ProductPackage> out = storage.store(new ProductVersion(version), 1000);
		writeZip(out, configIni);
		return out.getPackage();
	}

	JavaPackage storeJava(UpdateStorage storage, String version) throws IOException {
		UpdateStorage.UpdateOutputStream<JavaPackage> out = storage.storeJava(
				new JavaIdentifier(JavaPackageType.jdk, Architecture.linux64, new SemVersion(version)), 10);
		// Exactly the 10 bytes announced to storeJava are written before close.
		out.write(new byte[10]);
		out.close();
		return out.getPackage();
	}

	@Test
	void storesAndFindsTheHighestRevision() throws IOException {
		UpdateStorage storage = new UpdateStorage(install);
		assertNull(storage.getUpdate());
		store(storage, "2.1.0+7", "a=1\n");
		// This package has the lower revision but the higher semantic version. getUpdate still
		// returns 2.1.0+7, so the update is chosen by revision.
		ProductPackage older = store(storage, "3.0.0-rc.1+6", "osgi.requiredJavaVersion=17\n");

		assertEquals("product_2.1.0+7.zip", storage.getUpdate().toString());
		// A new UpdateStorage on the same folder finds the same update from the files alone.
		assertEquals(7, new UpdateStorage(install).getUpdate().version().revision());
		assertEquals(older.getFile(), storage.getPackage(new ProductVersion("3.0.0-rc.1+6")).getFile());
		assertNull(storage.getPackage(new ProductVersion("9.0.0+9")));
		// Only the rc package's config.ini sets the key, so "a=1" gives null.
		assertEquals(17, older.getRequiredJavaVersion().major());
		assertNull(storage.getUpdate().getRequiredJavaVersion());
		// The one entry holds "a=1\n", which is 4 bytes.
		assertEquals(4, storage.getUpdate().calculateUnpackedSize());
	}

	@Test
	void cleanKeepsThePackageAndTheJavaItNeeds() throws IOException {
		UpdateStorage storage = new UpdateStorage(install);
		ProductPackage pp = store(storage, "2.0.0+5", "osgi.requiredJavaVersion=17.0.2+8\n");
		// An older product package that clean is expected to remove.
		store(storage, "1.0.0+1", "");
		JavaPackage needed = storeJava(storage, "17.0.2+8");
		JavaPackage other = storeJava(storage, "11.0.1+1");
		Path downloads = install.resolve("updater/downloaded");
		// A partial download and a file with a name that matches no package pattern.
		Files.writeString(downloads.resolve("product_3.0.0+9.zip.download"), "partial");
		Files.writeString(downloads.resolve("notes.txt"), "not ours");
		assertEquals(Set.of(needed, other), storage.listJavaPackages());

		storage.clean(pp);

		try (Stream<Path> files = Files.list(downloads)) {
			// Kept are the given package, the JDK that matches its osgi.requiredJavaVersion and
			// the unrelated file. The older product, the other JDK and the partial download are
			// removed.
			assertEquals(Set.of("product_2.0.0+5.zip", "jdk_linux64_17.0.2+8.tar.gz", "notes.txt"),
					files.map(f -> f.getFileName().toString()).collect(java.util.stream.Collectors.toSet()));
		}
		assertTrue(storage.removeJava(needed));
		// A second removal of the same package returns false.
		assertFalse(storage.removeJava(needed));
		assertEquals(Set.of(), storage.listJavaPackages());
	}

	@Test
	void keepsUpdaterState() throws IOException {
		UpdateStorage storage = new UpdateStorage(install);
		assertEquals(0, storage.getTry());
		assertNull(storage.getResult());
		storage.setUpdateVersionLock(new SemVersion("2.4.0"));
		// With a null package, writeResult only prints "null" in the log line. The ProductUpdater
		// works on the same updater.props through its own UpdateStorage.
		new ProductUpdater(install.toFile(), install.resolve("instance").toFile(), 1).writeResult(null, "x", null,
				ProductUpdater.UpdateResult.fail);

		UpdateStorage again = new UpdateStorage(install);
		assertEquals(new SemVersion("2.4.0"), again.getUpdateVersionLock());
		assertEquals(ProductUpdater.UpdateResult.fail, again.getResult());
		// One failed result moves the count from 0 to 1.
		assertEquals(1, again.getTry());
		again.resetTryCounter();
		again.setUpdateVersionLock(null);
		assertEquals(0, again.getTry());
		assertNull(again.getUpdateVersionLock());
		// The log is named with start time 1 and sits under the instance folder.
		assertTrue(Files.readString(install.resolve("instance/log/updater_1.log")).contains("result: fail x"));
	}
}
