package com.fennerix.launcher;

import com.fennerix.updater.JavaInstallation;
import com.fennerix.updater.LauncherSystemProperties;
import com.fennerix.updater.NotEnoughSpaceException;
import com.fennerix.updater.ProductPackage;
import com.fennerix.updater.ProductUpdater;
import com.fennerix.updater.ProductUpdater.UpdateResult;
import com.fennerix.updater.SemVersion;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductLauncher {

	/** Optional Properties file used 1 time until deleted. Must reside in instance folder. */
	public static final String ONE_TIME_PROPS_FILE = "onetime.props";

	/** Eclipse core runtime plugin id */
	public static final String ORG_ECLIPSE_CORE_RUNTIME = "org.eclipse.core.runtime";

	/** Max time to wait for OSGi to finish in second */
	private static final long STOP_WAIT_TIMEOUT = 30;
	
	/** Custom Eclipse starter with dry run enabled */
	private static CustomMain main;
	
	/** Store start time for reference throughout application start */
	private static long startTime = System.currentTimeMillis();
	
	/** Java used to start the client */
	private static JavaInstallation runningJava = null;
	
	/** Used for blocking external calls to stop */
	private static CountDownLatch stopLatch = null;

	public static void main(String[] args) {
		// A failure during start is printed and ends the JVM with status 1.
		try {
			start(args);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Called to start the client.
	 */
	public static void start(String[] args) throws Exception {
		// Clears a latch left over from an earlier start in the same JVM.
		stopLatch = null;
		
		// Keep the original properties and work on a copy
		Properties originalProperties = System.getProperties();
		// Later setProperty calls go to this clone, so originalProperties stays untouched for the
		// restore after an update.
		System.setProperties((Properties) originalProperties.clone());
		
		stdOutPrint("start " + (args != null ? Arrays.asList(args) : "null"));
		
		// Custom main
		main = new CustomMain();
		
		// Dry run to determine the locations
		main.dryRun(args);
		// These are captured from the dry-run main and are still used after main is recreated on
		// restart.
		URL instance = main.getInstanceLocation();
		URL configuration = main.getConfigurationLocation();
		
		// Make sure there is an instance location
		if (main.getInstanceLocation() == null) {
			throw new IllegalArgumentException("Missing instance location setting");
		}
		
		// Set log
		File platformLog = new File(urlToFile(main.getInstanceLocation()), "/log/platform_" + startTime + ".log");
		// One log per launch under the instance folder, for example log/platform_1234.log when
		// startTime is 1234.
		System.getProperties().put("osgi.logfile", platformLog.getPath());

		// Log this starting java
		try {
			runningJava = JavaInstallation.getRunning();
		} catch (Exception ex) {
			main.log("Failed retrieving running Java");
			main.log(ex);
			System.err.println("Failed retrieving running Java");
			ex.printStackTrace();
		}
		if (runningJava != null) {
			ProductLauncher.stdOutPrint("Java: " + runningJava + " path:" + runningJava.directory());
		} else {
			ProductLauncher.stdOutPrint("Java: (unknown)");
		}
		
		
		// Log locations to help diagnose potential problems
		ProductLauncher.stdOutPrint("InstallLocation: " + main.getInstallLocation());
		ProductLauncher.stdOutPrint("ConfigurationLocation: " + main.getConfigurationLocation());
		ProductLauncher.stdOutPrint("InstanceLocation: " + main.getInstanceLocation());
		ProductLauncher.stdOutPrint("PlatformLog: " + platformLog);
		ProductLauncher.stdOutPrint("user.home: " + System.getProperty("user.home"));

		// Check and start update if available
		boolean restart = false;
		try {
			restart = applyUpdate();
		} catch (Exception ex) {
			main.log("Severe apply update error");
			main.log(ex);
			System.err.println("Severe apply update error");
			ex.printStackTrace();
		}
		if (restart) {
			// The update was applied. Restore original properties, recreate main and continue to start client.
			System.setProperties(originalProperties);
			System.setProperty("osgi.logfile", platformLog.getPath());
			main.log("Succeeded applying update, continuing to launch platform (osgi.clean=" + System.getProperty("osgi.clean") + ")");
			System.setProperty(LauncherSystemProperties.UPDATER_RUN, Boolean.TRUE.toString());
			System.setProperty("osgi.clean", Boolean.TRUE.toString());
			main = new CustomMain();
		}
		
		// Check for and apply optional one time properties
		try {
			File initialPropsFile = new File(urlToFile(instance), ONE_TIME_PROPS_FILE);
			if (initialPropsFile.isFile()) {
				Properties prop = new Properties();
				try (Reader in = Files.newBufferedReader(initialPropsFile.toPath(), Charset.forName("UTF-8"))) {
					prop.load(in);
				}
				main.log("Read onetime properties from: " + ONE_TIME_PROPS_FILE + " > " + prop);
				if (!prop.isEmpty()) {
					for (Map.Entry<Object, Object> entry : prop.entrySet()) {
						if (entry.getValue() == null) {
							continue;
						}
						// Applied after the post-update restore, so these values survive into the
						// platform run. Null values are skipped.
						System.setProperty(entry.getKey().toString(), entry.getValue().toString());
					}
				}
				// Done applying, now make sure it is not applied again
				try {
					// If the delete fails, the same properties are applied again on the next
					// start.
					Files.delete(initialPropsFile.toPath());
				} catch (IOException e) {
					main.log("Failed to delete applied onetime properties file: " + initialPropsFile);
					main.log(e);
					System.err.println("Failed to delete applied onetime properties file: " + initialPropsFile);
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			main.log("Failed checking for onetime properties file: " + ONE_TIME_PROPS_FILE);
			main.log(ex);
			System.err.println("Failed checking for onetime properties file: " + ONE_TIME_PROPS_FILE);
			ex.printStackTrace();
		}

		// Check for additional clean
		try {
			main.log("osgi.clean=" + System.getProperty("osgi.clean"));
			// Only the exact string "true" triggers this. It is set after a successful update or
			// can come from the one-time file.
			if (Objects.equals("true", System.getProperty("osgi.clean"))) {
				Path runtimePlatformFolder = new File(urlToFile(configuration), ORG_ECLIPSE_CORE_RUNTIME).toPath();
				if (Files.isDirectory(runtimePlatformFolder)) {
					main.log("Property osgi.clean=true so removing folder " + runtimePlatformFolder);
					removeRecursive(runtimePlatformFolder);
				} else {
					main.log("Property osgi.clean=true but folder does not exist: " + runtimePlatformFolder);
				}
			}
		} catch (Exception ex) {
			main.log("Extra cleaning failed");
			main.log(ex);
			System.err.println("Extra cleaning failed");
			ex.printStackTrace();
		}

		// Continue to start client
		int exitCode = main.run(args);
			
		Logger.getLogger(ProductLauncher.class.getName()).info("Eclipse application returned:" + exitCode + " eclipse.exitcode:" + System.getProperty("eclipse.exitcode"));
		
		// A non-null latch means stop() was called. Wait up to 30 s for it to finish before
		// exiting the JVM.
		if (stopLatch != null && stopLatch.getCount() > 0) {
			Logger.getLogger(ProductLauncher.class.getName()).info("Waiting for OSGi framework to shutdown");
			boolean finishedShutdown = stopLatch.await(STOP_WAIT_TIMEOUT, TimeUnit.SECONDS);
			if (!finishedShutdown) {
				Logger.getLogger(ProductLauncher.class.getName()).severe("Timeout waiting for external stop to finish shutdown OSGi framework");
			}
		}
		
		// Wait for some time before returning execution
		String shutDownDelayStart = System.getProperty(LauncherSystemProperties.SHUTDOWN_DELAY_START);
		if (shutDownDelayStart != null) {
			try {
				// Value is in milliseconds. A non-numeric value prints a stack trace and skips the
				// delay.
				long shutDownDelayStartValue = Long.parseLong(shutDownDelayStart);
				Logger.getLogger(ProductLauncher.class.getName()).info("Delaying application return for " + shutDownDelayStartValue + "ms");
				Thread.sleep(shutDownDelayStartValue);
			} catch (Exception ex) {
				// Ignore
				ex.printStackTrace();
			}
		}
		
		Logger.getLogger(ProductLauncher.class.getName()).info("JVM exiting with status: " + exitCode);
		// Always reached after run returns, so the JVM exits even after an external stop.
		System.exit(exitCode);
	}
	
	/**
	 * Called to stop the client, called externally.
	 * <p>
	 * This method returns after the OSGi framework shutdown call and the optional delay.
	 */
	public static void stop(String[] args) {
		if (stopLatch != null) {
			String msg = "Stop called externally again during shutdown sequence, waiting for first to finish";
			stdOutPrint(msg);
			Logger.getLogger(ProductLauncher.class.getName()).warning(msg);
			try {
				boolean finishedShutdown = stopLatch.await(STOP_WAIT_TIMEOUT, TimeUnit.SECONDS);
				if (!finishedShutdown) {
					Logger.getLogger(ProductLauncher.class.getName()).severe("Timeout waiting for first stop to finish");
				}
			} catch (InterruptedException e) {
				Logger.getLogger(ProductLauncher.class.getName()).log(Level.WARNING, "Interrupted while waiting for first stop to finish", e);
			}
			return;
		}
		
		// Created before shutdown is invoked, so a concurrent start() or a second stop() can wait
		// on it.
		stopLatch = new CountDownLatch(1);
		
		String logMessage = "Stop called externally " + (args != null ? Arrays.asList(args) : "null");
		stdOutPrint(logMessage);
		Logger.getLogger(ProductLauncher.class.getName()).info(logMessage);
		
		System.setProperty(LauncherSystemProperties.EXTERNAL_STOP, "true");
		
		// Get the starter class and call its shutdown method
		Class<?> starter = main.getStarterClass();
		try {
			Method shutdownMethod = starter.getMethod("shutdown");
			shutdownMethod.invoke(starter);
		} catch (Exception ex) {
			Logger.getLogger(ProductLauncher.class.getName()).log(Level.SEVERE, "OSGi framework shutdown threw exception", ex);
			ex.printStackTrace();
		}

		// Wait for some time before returning execution
		String shutDownDelayStop = System.getProperty(LauncherSystemProperties.SHUTDOWN_DELAY_STOP);
		if (shutDownDelayStop != null) {
			try {
				long shutDownDelayValue = Long.parseLong(shutDownDelayStop);
				Logger.getLogger(ProductLauncher.class.getName()).info("Delaying application return for " + shutDownDelayValue + "ms");
				Thread.sleep(shutDownDelayValue);
			} catch (Exception ex) {
				// Ignore
				ex.printStackTrace();
			}
		}
		
		Logger.getLogger(ProductLauncher.class.getName()).info("OSGi framework shutdown completed");
		// Reached even when the shutdown call or the delay failed, which releases everyone waiting
		// in start() or in a repeated stop().
		stopLatch.countDown();
	}
	
	private static void stdOutPrint(String msg) {
		// A new formatter per call, because SimpleDateFormat holds state and start and stop can
		// print from different threads.
		final DateFormat logTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
		System.out.println(logTimeFormatter.format(new Date()) + " " + Thread.currentThread().getName() + " : " + msg);
	}

	/**
	 * Check and apply update if available.
	 * 
	 * @return True if an update was applied, false otherwise.
	 */
	private static boolean applyUpdate() {
		File installFolder = urlToFile(main.getInstallLocation());
		ProductUpdater updater = new ProductUpdater(installFolder, urlToFile(main.getInstanceLocation()), startTime);
		
		// Check if update exists
		ProductPackage pp;
		try {
			pp = updater.updateExists();
		} catch (Exception e) {
			main.log("Failed to check if update exists");
			main.log(e);
			updater.log("Failed to check if update exists", e);
			return false;
		}
		if (pp == null) {
			return false;
		}
		
		updater.log("Starting: " + new Date());
		
		// Check free space, assume 200 MB if the size can not be estimated
		long unpackedSize = 209715200L;
		try {
			unpackedSize = pp.calculateUnpackedSize();
		} catch (IOException e) {
			String msg = "Failed to estimate installed size of update. Assuming default " + unpackedSize / 1024 + "kB";
			main.log(msg);
			main.log(e);
			updater.log(msg, e);
		}
		if (installFolder.getUsableSpace() < unpackedSize) {
			String msg = "Not enough free space at " + installFolder + " free: " + installFolder.getUsableSpace() + "B, need: " + unpackedSize + "B";
			main.log(msg);
			updater.writeResult(pp, msg, null, UpdateResult.skip_not_enough_space);
			return false;
		}

		// Check retry counter
		if (updater.getResult() != UpdateResult.skip_not_enough_space && updater.getTry() >= 3) {
			String msg = "Reached max tries (" + 3 + ") to apply update, will not update";
			main.log(msg);
			updater.writeResult(pp, msg, null, UpdateResult.skip_max_retries);
			return false;
		}
		
		// Check for correct major version of java required 
		SemVersion requiredJavaVersion = null;
		try {
			requiredJavaVersion = pp.getRequiredJavaVersion();
		} catch (IOException e) {
			main.log("Failed to read required Java version from update: " + pp);
			main.log(e);
			updater.log("Failed to read required Java version: " + e);
		}
		// The version check is skipped when either version is unknown.
		if (requiredJavaVersion != null && runningJava != null) {
			updater.log("Checking running Java version " + runningJava.version() + " against required by update " + requiredJavaVersion);

			if (requiredJavaVersion.major() != runningJava.version().major()) {
				main.log("Mismatch between major version of running java (" + runningJava.version() + ") and required by update (" + requiredJavaVersion + ")");
				
				// The update is skipped on a major version mismatch unless update.java is false
				boolean updateJava = getSystemPropertyBoolean(LauncherSystemProperties.UPDATE_JAVA, true);
				if (updateJava) {
					String msg = "Mismatch between major version of running Java and required by update"; 
					updater.writeResult(pp, msg, null, UpdateResult.wrong_java_version);
					return false;
				}
			}
		}
		
		// Apply update
		updater.log("About to update to:" + pp + " try:" + updater.getTry());
		main.log("About to update to:" + pp + " try:" + updater.getTry());
		try {
			updater.apply(pp);
		} catch (NotEnoughSpaceException e) {
			main.log("Not enough space to apply update");
			main.log(e);
			updater.writeResult(pp, "Not enough space to apply update", e, UpdateResult.skip_not_enough_space);
			// Stop update at this point, but continue launching of platform.
			return false;
		} catch (Exception e) {
			main.log("Failed to apply update");
			main.log(e);
			updater.writeResult(pp, "Failed to apply update", e, UpdateResult.fail);
			// Stop update at this point, but continue launching of platform.
			return false;
		}
		// Downloads are removed only after success. Every failure path returns earlier and leaves
		// them for the next try.
		updater.removeDownloads();
		updater.log("Succeeded to apply update: " + pp); 
		updater.writeResult(pp, null, null, UpdateResult.success);
		return true;
	}
	
    /**
     * Parse boolean system property on key.
     * <ul>
     * <li/> Return default value for null or empty value.
     * <li/> Parse {@code Boolean.parseBoolean(string)} in all other cases.
     * </ul>
     */
    private static boolean getSystemPropertyBoolean(String key, boolean defaultValue) {
        String s = System.getProperty(key);
        // An empty value counts as unset. Anything other than "true", in any case, gives false.
        if (s == null || s.isEmpty()) {
            return defaultValue;
        }
        return Boolean.parseBoolean(s);
    }
	
	private static File urlToFile(URL url) {
		// Uses the URL's path part as-is. A null URL throws NullPointerException.
		return new File(url.getFile());
	}
	
	/** 
	 * Remove directory recursively
	 */
	private static void removeRecursive(Path directory) throws IOException {
		if (!Files.isDirectory(directory)) {
			return;
		}
		
		try {
			Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					// Called after the directory's contents have been deleted, so the directory is
					// empty by then.
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}
				
			});
			main.log("Deleted " + directory + " recursively");
		} catch (Exception ex) {
			main.log("Failed to delete " + directory + " recursively");
			main.log(ex);
			System.err.println("Failed to delete " + directory + " recursively");
			ex.printStackTrace();
		}
	}
}
