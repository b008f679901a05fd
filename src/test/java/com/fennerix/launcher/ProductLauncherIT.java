/*
 * Integration tests that start the packaged launcher in a separate JVM and check the files and
 * output it leaves behind. Each test gets a fresh copy of the built plugins under tmp/product and
 * writes inputs such as downloaded packages, config.ini or updater.props. It then calls launch()
 * and inspects the product folder and updater.props, the latter through UpdateStorage. The output
 * of every run goes to tmp/output.txt, which finish reads back so that failed assertions show what
 * the launcher printed.
 */
package com.fennerix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fennerix.updater.UpdateStorage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the built launcher as its own process on a copy of target/product, as a user starts it.
 */
class ProductLauncherIT {
	/**
	 * The product.dir system property can point elsewhere; the relative default resolves against
	 * the test JVM's working directory.
	 */
	static final Path BUILT_PRODUCT = Paths.get(System.getProperty("product.dir", "target/product"));

	@TempDir
	Path tmp;
	Path product;
	Path instance;
	Path plugins;
	Path downloads;

	@BeforeEach
	void copyProduct() throws IOException {
		// Only plugins is copied and the downloads folder created, so configuration, updater.props
		// and the instance folder start absent and each test writes what it needs.
		product = tmp.resolve("product");
		instance = tmp.resolve("instance");
		plugins = product.resolve("plugins");
		downloads = product.resolve("updater/downloaded");
		Files.createDirectories(plugins);
		Files.createDirectories(downloads);
		for (Path jar : list(BUILT_PRODUCT.resolve("plugins"))) {
			Files.copy(jar, plugins.resolve(jar.getFileName()));
		}
	}

	static List<Path> list(Path dir) throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			// The list is sorted so that listings from two calls compare equal, as
			// failingUpdateIsRolledBack relies on.
			return files.sorted().toList();
		}
	}

	Path launcherJar() throws IOException {
		// Picks the first jar whose name starts with the launcher's prefix; get() throws if the
		// copied plugins have none.
		return list(plugins).stream().filter(p -> p.getFileName().toString().startsWith("com.fennerix.launcher_")).findFirst().get();
	}

	static Process start(List<String> command, Path dir) throws IOException {
		// Standard error is merged into standard output, and both go to dir/output.txt, replacing
		// the file from any earlier run.
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("output.txt").toFile()).start();
	}

	/** Sends the input, waits for the process to end and returns its exit code and output. */
	static Result finish(Process process, Path dir, String input) throws Exception {
		// Closing the child's stdin after the input tells it that no more commands follow.
		try (OutputStream in = process.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		// A run that hangs is killed after 60 seconds. The output is read before the assertion so
		// that the failure message carries it.
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		if (!ended) {
			process.destroyForcibly();
		}
		String output = Files.readString(dir.resolve("output.txt"));
		assertTrue(ended, output);
		return new Result(process.exitValue(), output);
	}

	static List<String> java(String... args) {
		// Uses the same java executable as the test JVM.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
		command.addAll(Arrays.asList(args));
		return command;
	}

	record Result(int code, String output) {
	}

	Result launch(String... extraArgs) throws Exception {
		List<String> command = java("-jar", launcherJar().toString(), "-osgi.instance.area=" + instance, "-eclipse.ignoreApp=true");
		// Each -D option is inserted at index 1, right after the java path, so "-Dos.arch=x86"
		// gives java -Dos.arch=x86 -jar and so on. Every other argument is appended for the
		// launcher. Several -D options end up in reverse order.
		for (String arg : extraArgs) {
			// Java options go before -jar
			command.add(arg.startsWith("-D") ? 1 : command.size(), arg);
		}
		// The child runs in tmp, so relative paths it uses resolve there, and no input is sent.
		return finish(start(command, tmp), tmp, "");
	}

	/**
	 * A package of the whole product under one top folder, with directory entries as zip -r writes
	 * them: the built plugins, then the given pairs of name and text (null for a folder).
	 */
	Path writePackage(String version, String... namesAndTexts) throws IOException {
		// The file is named the way ProductPackage expects and placed in updater/downloaded, so
		// the launcher sees it as a downloaded update.
		Path zip = downloads.resolve("product_" + version + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			// Explicit folder entries are written first, as zip -r does.
			out.putNextEntry(new ZipEntry("product/"));
			out.putNextEntry(new ZipEntry("product/plugins/"));
			for (Path jar : list(BUILT_PRODUCT.resolve("plugins"))) {
				out.putNextEntry(new ZipEntry("product/plugins/" + jar.getFileName()));
				out.write(Files.readAllBytes(jar));
			}
			// namesAndTexts must have even length. A pair with null text becomes an empty entry,
			// which a name ending in '/' makes a folder.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry("product/" + namesAndTexts[i]));
				if (namesAndTexts[i + 1] != null) {
					out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return zip;
	}

	Properties updaterProps() throws IOException {
		// Reads updater.props through the same class the launcher uses, so the test sees the
		// stored result and try count.
		return new UpdateStorage(product).getProperties();
	}

	void writeFile(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	@Test
	void launchesTheFrameworkAndExitsWithItsCode() throws Exception {
		// The launcher does not know -product.test=on; the assertions expect it reported as a
		// command-line override.
		Result result = launch("-product.test=on");
		assertEquals(0, result.code(), result.output());
		assertTrue(result.output().contains("Cmd-line arg override: product.test=on"), result.output());
		assertTrue(result.output().contains("InstallLocation: file:" + product + "/"), result.output());
		assertTrue(result.output().contains("ConfigurationLocation: file:" + product.resolve("configuration")), result.output());
		assertTrue(result.output().contains("InstanceLocation: file:" + instance), result.output());
		assertTrue(result.output().contains("JVM exiting with status: 0"), result.output());
		// The framework ran on the product's configuration area
		assertTrue(Files.isDirectory(product.resolve("configuration/org.eclipse.osgi")));

		// Without -osgi.instance.area the launcher reports the missing setting; only the message
		// is checked, not the exit code.
		Process noInstance = start(java("-jar", launcherJar().toString(), "-eclipse.ignoreApp=true"), tmp);
		assertTrue(finish(noInstance, tmp, "").output().contains("Missing instance location setting"));
	}

	@Test
	void appliesDownloadedUpdateAndCleans() throws Exception {
		// The starting state is a file the package replaces, a plugin the package lacks, a
		// config.ini with three keys and a runtime cache folder.
		writeFile(plugins.resolve("readme.txt"), "old");
		writeFile(plugins.resolve("old_1.0.0.jar"), "old plugin");
		writeFile(product.resolve("configuration/config.ini"),
				"org.osgi.service.http.port=8080\nosgi.console.enable.builtin=true\nproduct.key=1\n");
		Files.createDirectories(product.resolve("configuration/org.eclipse.core.runtime"));
		// The package carries a new readme.txt, a plugin folder and a config.ini with a different
		// port and key.
		writePackage("2.0.0+5", "plugins/readme.txt", "new", "plugins/extra_2.0.0/", null,
				"plugins/extra_2.0.0/plugin.xml", "<plugin/>", "configuration/", null,
				"configuration/config.ini", "org.osgi.service.http.port=9090\nproduct.key=2\n");

		Result result = launch();

		assertEquals(0, result.code(), result.output());
		assertEquals("new", Files.readString(plugins.resolve("readme.txt")));
		assertEquals("<plugin/>", Files.readString(plugins.resolve("extra_2.0.0/plugin.xml")));
		assertFalse(Files.exists(plugins.resolve("old_1.0.0.jar")));
		Properties config = new Properties();
		try (var in = Files.newInputStream(product.resolve("configuration/config.ini"))) {
			config.load(in);
		}
		// The install's port value survives, the key comes from the package, and a key that only
		// the old file had is gone.
		assertEquals("8080", config.getProperty("org.osgi.service.http.port"));
		assertEquals("2", config.getProperty("product.key"));
		assertFalse(config.containsKey("osgi.console.enable.builtin"));
		assertEquals("success", updaterProps().getProperty("result"));
		// After a success the downloads folder is empty and no backup folder remains.
		assertEquals(List.of(), list(downloads));
		assertFalse(Files.exists(product.resolve("backup")));
		// The launch goes on with osgi.clean=true, which removes the runtime cache
		assertFalse(Files.exists(product.resolve("configuration/org.eclipse.core.runtime")));
	}

	@Test
	void refusesUpdateByLockRetriesAndJavaVersion() throws Exception {
		writeFile(plugins.resolve("readme.txt"), "old");
		// The required Java is one feature release below the running JVM, so the version alone is
		// met; the later refusal comes from the architecture.
		Path zip = writePackage("2.0.0+5", "plugins/readme.txt", "new", "configuration/", null,
				"configuration/config.ini", "osgi.requiredJavaVersion=" + (Runtime.version().feature() - 1) + "\n");

		// A lock of 1.9.0 refuses 2.0.0+5, and a refused update writes no result.
		writeFile(product.resolve("updater/updater.props"), "versionLock=1.9.0\n");
		assertEquals(0, launch().code());
		assertFalse(updaterProps().containsKey("result"));

		// A stored count of 3 leads to skip_max_retries, and writeResult raises it to 4.
		writeFile(product.resolve("updater/updater.props"), "try=3\n");
		launch();
		assertEquals("skip_max_retries", updaterProps().getProperty("result"));
		assertEquals("4", updaterProps().getProperty("try"));

		// A 32-bit JVM names its architecture x86
		writeFile(product.resolve("updater/updater.props"), "");
		// Only the reported architecture changes. The package is not applied and stays in
		// downloads for a later run.
		launch("-Dos.arch=x86");
		assertEquals("wrong_java_version", updaterProps().getProperty("result"));
		assertEquals("old", Files.readString(plugins.resolve("readme.txt")));
		assertTrue(Files.exists(zip));

		// With update.java=false the mismatch is only logged
		launch("-update.java=false");
		// The same package, kept from the previous run, now applies.
		assertEquals("success", updaterProps().getProperty("result"));
		assertEquals("new", Files.readString(plugins.resolve("readme.txt")));
	}

	@Test
	void failingUpdateIsRolledBack() throws Exception {
		writeFile(plugins.resolve("readme.txt"), "old");
		List<Path> before = list(plugins);
		// The entry "../outside.txt" points above the package's top folder, and the run fails on
		// it. It comes last, after entries that change plugins, so the assertions check that
		// rollback undid them.
		writePackage("2.0.0+5", "plugins/readme.txt", "new", "plugins/added/", null,
				"plugins/added/plugin.xml", "<plugin/>", "../outside.txt", "fails here");

		// A failed update does not stop the launch, which still exits with 0.
		assertEquals(0, launch().code());

		// plugins equals its sorted listing from before, so the added folder is gone as well.
		assertEquals(before, list(plugins));
		assertEquals("old", Files.readString(plugins.resolve("readme.txt")));
		assertEquals("fail", updaterProps().getProperty("result"));
		assertEquals("1", updaterProps().getProperty("try"));
	}

	@Test
	void appliesOneTimePropertiesOnce() throws Exception {
		Files.createDirectories(product.resolve("configuration/org.eclipse.core.runtime"));
		// onetime.props in the instance area sets osgi.clean for this one launch. The assertions
		// expect the file deleted and the runtime cache cleared.
		writeFile(instance.resolve("onetime.props"), "osgi.clean=true\n");

		assertEquals(0, launch().code());

		assertFalse(Files.exists(instance.resolve("onetime.props")));
		assertFalse(Files.exists(product.resolve("configuration/org.eclipse.core.runtime")));
	}

	@Test
	void serviceHostStopsTheRunningProduct() throws Exception {
		// Runs stubs/ServiceHost.java as a single-file source program with the launcher jar on the
		// class path. The shutDownDelay values appear again in the output assertions.
		Process process = start(java("-cp", launcherJar().toString(), Paths.get("stubs/ServiceHost.java").toAbsolutePath().toString(),
				"-osgi.instance.area=" + instance, "-eclipse.application.launchDefault=false",
				"-eclipse.allowAppRelaunch=true", "-shutDownDelayStop=500", "-shutDownDelayStart=200"), tmp);
		// Wait for the framework's storage, then give it a moment to finish starting
		Path storage = product.resolve("configuration/org.eclipse.osgi/.manager");
		// Polls up to 300 times at 100 ms, 30 seconds in all, for the framework's storage folder.
		for (int i = 0; i < 300 && !Files.exists(storage); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(2000);
		assertTrue(process.isAlive());

		// The second stop comes while the first one still delays
		process.getOutputStream().write("stop\n".getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().flush();
		// The 200 ms pause lets the first stop begin its delay before finish sends the second stop
		// and closes stdin.
		Thread.sleep(200);
		Result result = finish(process, tmp, "stop\n");
		String output = result.output();
		assertEquals(0, result.code(), output);
		assertTrue(output.contains("Eclipse application returned:0"), output);
		assertTrue(output.contains("OSGi framework shutdown completed"), output);
		assertTrue(output.contains("Delaying application return for 500ms"), output);
		assertTrue(output.contains("Delaying application return for 200ms"), output);
		// Confirms that the second stop arrived during the shutdown sequence.
		assertTrue(output.contains("Stop called externally again during shutdown sequence"), output);
	}
}
