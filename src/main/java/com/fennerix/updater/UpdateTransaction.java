/*
 * Applies a product zip archive onto an install directory while recording every change so it can
 * be undone. Each path written lands in one record: added for new files and folders, backuped for
 * an existing path mapped to its copy under baseDir/backup (null for a folder that already
 * existed), or unchanged. removeUntouched uses these records to find what the archive did not
 * supply, and rollback uses them to restore the old state. Callers run apply and removeUntouched,
 * then rollback or removeBackup. One buffer is shared by the copy helpers, so an instance serves
 * one thread.
 */
package com.fennerix.updater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateTransaction {
	private static final String CONFIG_FILE = "configuration/config.ini";
	/**
	 * Installed values of these keys survive a config merge even when the archive sets them
	 * differently.
	 */
	private static final Collection<String> keepConfigKeys = Arrays.asList(
			"osgi.instance.area",
			"osgi.configuration.area",
			"org.osgi.service.http.port");
	/**
	 * Removed from the installed config when the archive no longer defines them.
	 */
	private static final Collection<String> removeConfigKeys = Arrays.asList(
			"osgi.console.enable.builtin"
			);

	private static final String LAUNCHER_PLUGIN = "com.fennerix.launcher";

	private final File baseDir;
	private final Logger log;

	private final File backupDir;
	/**
	 * Snapshot of everything below baseDir taken at construction; only checkCanWriteAllFiles reads
	 * it.
	 */
	private List<File> existing;

	private List<File> added = new ArrayList<>();
	private Map<File, File> backuped = new HashMap<>();
	private List<File> unchanged = new ArrayList<>();

	private byte[] buffer = new byte[128 * 1024];

	public UpdateTransaction(File baseDir, Logger log) {
		this.baseDir = baseDir;
		this.log = log;
		backupDir = new File(baseDir, "backup");
		existing = listAllRecursive(baseDir);
	}

	public void checkCanWriteAllFiles() throws IOException {
		for (File f : existing) {
			if (f.canWrite())
				continue;
			throw new IOException("No write access to: " + f);
		}

		if (!baseDir.canWrite())
			throw new IOException("No write access to: " + baseDir);
	}

	/**
	 * The first path segment is stripped from every entry, using the cut length found in the first
	 * name holding '/': "product/plugins/a.jar" sets index 7 and becomes "plugins/a.jar", and
	 * later names lose the same number of characters.
	 */
	public void apply(ProductPackage pp) throws IOException {
		ZipFile zip = new ZipFile(pp.getFile());
		try {

			// prefix
			int index = -1;

			Enumeration<? extends ZipEntry> en = zip.entries();
			while (en.hasMoreElements()) {
				ZipEntry ze = en.nextElement();
				String file = ze.getName().replace('\\', '/');
				if (index < 0) {
					index = file.indexOf('/');
				}

				file = file.substring(index + 1);
				// The top-level folder entry strips to an empty name.
				if (file.length() == 0)
					continue;

				// Checked before any write, so a name with ".." resolving outside baseDir aborts
				// the apply.
				if (!isInsideBaseDir(new File(baseDir, file)))
					throw new IOException("Package entry outside install directory: " + ze.getName());

				if (file.endsWith("/")) {
					mkDir(file);
					continue;
				}

				// The config file is merged into the installed one rather than replaced; with no
				// installed copy the archive's version is written unchanged.
				if (file.equalsIgnoreCase(CONFIG_FILE)) {
					// read original
					Properties wanted = readProps(file);
					Properties delta = new Properties();

					// read update
					InputStream in = zip.getInputStream(ze);
					try {
						delta.load(in);
					} finally {
						in.close();
					}
					// merge
					if (wanted != null) {
						mergeConfig(file, delta, wanted);
						writeProps(file, wanted, "Product Runtime Configuration File");
					} else {
						writeProps(file, delta, "Product Runtime Configuration File");
					}
				} else {
					InputStream in = zip.getInputStream(ze);
					try {
						writeFile(file, in);
					} finally {
						in.close();
					}
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Move backup all the stuff we don't want and will remove them. Called
	 * remove(All)Untouched since UpdateTransaction cannot determine want/don't-want
	 * action
	 * 
	 * @throws IOException
	 */
	public void removeUntouched(String subDir) throws IOException {
		// Anything under subDir that apply did not add, back up or find unchanged is backed up and
		// deleted. Children are listed before their folder, so each folder is already empty when
		// it is deleted.
		File dir = new File(baseDir, subDir);
		if (!dir.isDirectory())
			throw new IOException("Not a directory: " + dir);

		for (File f : listAllRecursive(dir)) {
			if (added.contains(f))
				continue;
			if (backuped.containsKey(f))
				continue;
			if (unchanged.contains(f))
				continue;

			String relPath = baseDir.toURI().relativize(f.toURI()).getPath();
			File backupF = backup(f, relPath);
			backuped.put(f, backupF);
			// Failing to delete a launcher plugin is only logged; any other failure aborts with
			// that file's backup already recorded.
			if (f.getName().startsWith(LAUNCHER_PLUGIN)) {
				try {
					delete(f);
					log.log("Removed: " + f);
				} catch (IOException e) {
					log.log("Skipped removing: " + f + " (ok it's launcher. " + e + ")");
				}
			} else {
				delete(f);
				log.log("Removed: " + f);
			}

		}
	}

	public void rollback() throws IOException {
		// Newest first, so the files of an added folder are deleted before the folder itself.
		Collections.reverse(added);
		for (File f : added) {
			delete(f);
			log.log("Rollback removed: " + f);
		}
		added.clear();
		// A null backup marks a folder that already existed and was never removed, so it is only
		// logged.
		for (Map.Entry<File, File> e : backuped.entrySet()) {
			File file = e.getKey();
			if (e.getValue() != null) {
				File back = e.getValue();
				// A removed folder is made again, and a removed file's folder before the file.
				if (back.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					copyFile(back, file);
				}
			}
			log.log("Rollback restored: " + file);
		}
		backuped.clear();
	}

	/**
	 * Children go before their folders; failures are ignored, so one leftover file also keeps its
	 * folders.
	 */
	public void removeBackup() {
		if (backupDir.isDirectory()) {
			for (File f : listAllRecursive(backupDir)) {
				f.delete();
			}
		}
		backupDir.delete();
		log.log("Removed backup: " + backupDir);
	}

	/**
	 * An existing folder gets a mirror folder under backup and a null entry in backuped, which
	 * keeps removeUntouched off it. mkdir makes one level only, so the parent must already exist.
	 */
	private void mkDir(String file) throws IOException {
		File dir = new File(baseDir, file);
		if (dir.isDirectory()) {
			// backup
			backup(dir, file);
			backuped.put(dir, null);
			return;
		}

		if (!dir.mkdir())
			throw new IOException("Failed to create directory: " + dir);
		added.add(dir);
	}

	private void writeFile(String file, InputStream in) throws IOException {

		File f = new File(baseDir, file);

		// read and check if it's modified
		byte[] newData = readAll(in);

		File oldBackup = null;
		if (f.isFile()) {
			// read file

			FileInputStream oldFin = new FileInputStream(f);
			byte[] oldData;
			try {
				oldData = readAll(oldFin);
			} finally {
				oldFin.close();
			}
			// The backup copy is written before comparing, so identical files are backed up too.
			oldBackup = backup(oldData, file);
			if (Arrays.equals(oldData, newData)) {
				// we are done identical files
				log.log("Unchanged: " + f);
				unchanged.add(f);
				return;
			}
		}

		// Recorded as added or backed up before writing, so rollback also covers a write that
		// fails part way.
		FileOutputStream out = new FileOutputStream(f);
		if (oldBackup != null) {
			backuped.put(f, oldBackup);
			log.log("Updating (" + newData.length + "): " + f + "  (backupFile:" + oldBackup + ")");
		} else {
			added.add(f);
			log.log("Adding (" + newData.length + "): " + f);
		}
		try {
			out.write(newData);
		} catch (IOException e) {
			throw NotEnoughSpaceException.parse(e, f.toPath());
		} finally {
			out.close();
		}
	}

	private byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int c;
		while ((c = in.read(buffer)) != -1) {
			bout.write(buffer, 0, c);
		}
		return bout.toByteArray();
	}

	private Properties readProps(String file) throws IOException {
		File f = new File(baseDir, file);
		if (!f.isFile())
			return null;
		Properties p = new Properties();
		InputStream fin = new FileInputStream(f);
		try {
			p.load(fin);
		} finally {
			fin.close();
		}
		return p;
	}

	private void writeProps(String file, Properties props, String comment) throws IOException {
		File f = new File(baseDir, file);
		File backup = null;
		if (f.isFile()) {
			backup = backup(f, file);
		}
		FileOutputStream out = new FileOutputStream(f);
		if (backup != null) {
			backuped.put(f, backup);
		} else {
			added.add(f);
		}

		try {
			props.store(out, comment);
		} catch (IOException e) {
			throw NotEnoughSpaceException.parse(e, f.toPath());
		} finally {
			out.close();
		}
	}

	/**
	 * Example: installed org.osgi.service.http.port=8080 with archive value 9090 stays 8080. Any
	 * other archive key with a new value overwrites. Installed keys the archive lacks remain,
	 * except those in removeConfigKeys.
	 */
	private void mergeConfig(String file, Properties delta, Properties wanted) throws IOException {
		log.log("Merging " + new File(baseDir, file));
		Enumeration<?> en = delta.propertyNames();
		while (en.hasMoreElements()) {
			String key = en.nextElement().toString();
			if (keepConfigKeys.contains(key)) {
				log.log(" - Kept " + key + "=" + wanted.getProperty(key));
				continue; // not allowed to update installed value
			}

			String updateValue = delta.getProperty(key);
			if (!Objects.equals(updateValue, wanted.getProperty(key))) {
				wanted.setProperty(key, updateValue);
				log.log(" - Updated " + key + "=" + wanted.getProperty(key));
			}
		}

		for (String key : removeConfigKeys) {
			if (delta.getProperty(key) == null) {
				String removed = wanted.getProperty(key);
				if (removed != null) {
					wanted.remove(key);
					log.log(" - Removed " + key + "=" + removed);
				}
			}
		}
	}

	/**
	 * Creates only backupDir itself, not deeper folders for the relative path.
	 */
	private File backup(byte[] in, String file) throws IOException {
		if (!backupDir.isDirectory()) {
			if (!backupDir.mkdir()) {
				throw new IOException("Failed to create backup directory: " + backupDir);
			}
		}

		File f = new File(backupDir, file);
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(in);
		} catch (IOException e) {
			throw NotEnoughSpaceException.parse(e, f.toPath());

		} finally {
			out.close();
		}
		return f;
	}

	/**
	 * A folder source only gets its mirror folder; a file is copied after its parent folders are
	 * made.
	 */
	private File backup(File src, String file) throws IOException {
		if (!backupDir.isDirectory()) {
			if (!backupDir.mkdir()) {
				throw new IOException("Failed to create backup directory: " + backupDir);
			}
		}
		File toFile = new File(backupDir, file);

		if (src.isDirectory()) {
			makeMissingDirs(toFile);
			return toFile;
		}

		makeMissingDirs(toFile.getParentFile());
		copyFile(src, toFile);
		return toFile;
	}

	private void makeMissingDirs(File toFile) throws IOException {
		if (toFile.isDirectory())
			return; // already
		if (!toFile.mkdirs()) // try to create anyhow
			throw new IOException("Failed to create parent dir(s): " + toFile);
	}

	private void copyFile(File src, File toFile) throws IOException {

		FileOutputStream out = new FileOutputStream(toFile);
		try {
			FileInputStream fin = new FileInputStream(src);
			try {
				int c;
				while ((c = fin.read(buffer)) != -1) {
					out.write(buffer, 0, c);
				}
			} catch (IOException e) {
				throw NotEnoughSpaceException.parse(e, toFile.toPath());
			} finally {
				fin.close();
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Both sides are made absolute and normalised, so "plugins/../../x" counts as outside baseDir.
	 */
	private boolean isInsideBaseDir(File f) {
		return f.toPath().toAbsolutePath().normalize()
				.startsWith(baseDir.toPath().toAbsolutePath().normalize());
	}

	/**
	 * File.delete signals failure, such as on a non-empty folder, only by returning false; this
	 * turns that into an IOException.
	 */
	private static void delete(File f) throws IOException {
		if (!f.delete())
			throw new IOException("Failed to delete: " + f);
	}

	/**
	 * Lists everything below dir, not dir itself, with each folder after its contents, which lets
	 * callers delete bottom-up.
	 */
	private static List<File> listAllRecursive(File dir) {
		List<File> list = new ArrayList<>();
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				list.addAll(listAllRecursive(f));
			}
			list.add(f);
		}
		return list;
	}

}
