/*
 * Drives one update run against an install folder and keeps its own log. updateExists asks
 * UpdateStorage for the stored package and checks it against the stored version lock, and apply
 * then runs an UpdateTransaction on it, rolling back on failure. writeResult records the outcome
 * and the try counter in the storage's properties, which getResult and getTry read back. The same
 * object is the Logger of the transaction, so every step lands in one file named by the start
 * time.
 */
package com.fennerix.updater;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Finds, applies and records the result of a downloaded product update. Its log goes to
 * instanceDir/log/updater_&lt;startTime&gt;.log.
 */
public class ProductUpdater implements Logger {

	/** Stored by name in updater.props */
	public enum UpdateResult {
		/**
		 * The stored text is name(), for example "skip_max_retries", so renaming a constant
		 * changes the value written.
		 */
		success, fail, skip_not_enough_space, skip_max_retries, wrong_java_version
	}

	private final File installDir;
	private final UpdateStorage storage;
	private final Path logFile;

	public ProductUpdater(File installDir, File instanceDir, long startTime) {
		this.installDir = installDir;
		this.storage = new UpdateStorage(installDir.toPath());
		this.logFile = new File(instanceDir, "log/updater_" + startTime + ".log").toPath();
	}

	@Override
	public void log(String msg) {
		log(msg, null);
	}

	@Override
	public synchronized void log(String msg, Throwable t) {
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date()) + " " + msg);
		if (t != null) {
			t.printStackTrace(out);
		}
		out.flush();
		try {
			Files.createDirectories(logFile.getParent());
			Files.write(logFile, text.toString().getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.err.print(text);
			e.printStackTrace();
		}
	}

	/**
	 * @return the update to apply, or null if there is none or the version lock refuses it.
	 */
	public ProductPackage updateExists() {
		ProductPackage pp = storage.getUpdate();
		if (pp == null) {
			return null;
		}
		SemVersion lock = storage.getUpdateVersionLock();
		// A missing lock is passed on as null. A non-null reason means the lock refuses the
		// update, as lock 2.4.0 does for 2.5.0+1.
		String reason = ProductVersionLock.canUpdate(lock != null ? lock.toString() : null, pp.version());
		if (reason != null) {
			log(reason);
			return null;
		}
		return pp;
	}

	/**
	 * Applies the package onto the install folder. On failure the install folder is rolled back and
	 * the failure is rethrown.
	 */
	public void apply(ProductPackage pp) throws IOException {
		UpdateTransaction transaction = new UpdateTransaction(installDir, this);
		try {
			// This check runs before anything changes, so a file that cannot be written stops the
			// run while the install is still untouched.
			transaction.checkCanWriteAllFiles();
			transaction.apply(pp);
			// This runs after apply so that it can tell which entries in plugins the package did
			// not write, and it removes them. removeBackup comes last because rollback needs the
			// backup.
			transaction.removeUntouched("plugins");
			transaction.removeBackup();
		} catch (IOException e) {
			log("Failed to apply " + pp + ", rolling back", e);
			try {
				transaction.rollback();
			} catch (IOException rollbackError) {
				log("Rollback failed", rollbackError);
			}
			// The original failure is rethrown even when rollback fails too; the rollback error is
			// only logged.
			throw e;
		}
	}

	public void removeDownloads() {
		storage.clean();
	}

	/**
	 * Stores the result. Success clears the try counter, any other result adds one to it.
	 */
	public void writeResult(ProductPackage pp, String msg, Throwable t, UpdateResult result) {
		log("Update " + pp + " result: " + result + (msg != null ? " " + msg : ""), t);
		try {
			Properties props = storage.getProperties();
			props.setProperty("result", result.name());
			if (result == UpdateResult.success) {
				props.remove("try");
			} else {
				// Each non-success result raises the stored count by one, for example from 3 to 4.
				props.setProperty("try", Integer.toString(storage.getTry() + 1));
			}
			storage.saveProperties(props);
		} catch (IOException e) {
			log("Failed to store update result: " + result, e);
		}
	}

	public UpdateResult getResult() {
		return storage.getResult();
	}

	public int getTry() {
		return storage.getTry();
	}
}
