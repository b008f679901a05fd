/*
 * Keeps downloaded update archives in the install directory's updater/downloaded folder, with
 * updater state in updater.props beside it. Archives are written through UpdateOutputStream, which
 * fills a ".download" temp file and renames it into place on close, so folder scans only see
 * finished archives. getUpdate and listJavaPackages cache their scans. store, storeJava,
 * removeJava and clean drop the matching cache so the next call rescans. Property accessors reload
 * updater.props on every call and write the whole set back after a change.
 */
package com.fennerix.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class UpdateStorage {

	private final java.util.logging.Logger log = java.util.logging.Logger.getLogger(getClass().getName());

	private static final String UPDATER_FOLDER = "updater";
	private static final String DOWNLOAD_FOLDER = "downloaded";

	private final Path downloadFolder;
	private final Path propsFile;

	// cache
	private ProductPackage latestUpdate = null;
	/**
	 * Together with latestUpdate, holds the last scan result; null means the folder must be
	 * scanned again.
	 */
	private Set<JavaPackage> javaPackages = null;

	/**
	 * Only builds paths; nothing is created on disk here, e.g. /opt/app gives
	 * /opt/app/updater/downloaded and /opt/app/updater/updater.props.
	 */
	public UpdateStorage(Path installDir) {
		final Path baseFolder = installDir.resolve(UPDATER_FOLDER);
		this.downloadFolder = baseFolder.resolve(DOWNLOAD_FOLDER);
		this.propsFile = baseFolder.resolve("updater.props");
	}

	/**
	 * Picks the product package with the highest revision, e.g. revisions 3, 7 and 5 give the 7
	 * one; on a tie the first listed wins, and listing order is not fixed. A null result is not
	 * cached, so an empty folder is rescanned on each call.
	 */
	public ProductPackage getUpdate() {
		if (latestUpdate != null)
			return latestUpdate;
		if (!Files.isDirectory(downloadFolder))
			return null;

		long latestRev = -1;
		ProductPackage latest = null;
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(downloadFolder)) {
			for (Path file : stream) {
				if (!ProductPackage.is(file))
					continue;

				ProductPackage pkg = new ProductPackage(file.toFile());
				final long rev = pkg.version().revision();
				if (rev > latestRev) {
					latestRev = rev;
					latest = pkg;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Also reached after an IOException, so whatever was found before the error is cached.
		latestUpdate = latest;
		return latestUpdate;
	}

	/**
	 * An absent folder or a failed listing returns an empty set that is not cached; the cached set
	 * itself is handed out, so every caller shares one instance.
	 */
	public Set<JavaPackage> listJavaPackages() {
		if (javaPackages != null)
			return javaPackages;

		if (!Files.isDirectory(downloadFolder))
			return Collections.emptySet();

		Set<JavaPackage> packages = new HashSet<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(downloadFolder)) {
			for (Path file : stream) {
				if (!JavaPackage.is(file))
					continue;

				packages.add(JavaPackage.fromFile(file));
			}

			javaPackages = packages;
		} catch (IOException e) {
			log.log(Level.WARNING, "Failed to list folders in " + downloadFolder, e);
			return Collections.emptySet();
		}
		return javaPackages;
	}

	public void clean() {
		clean(null);
	}

	/**
	 * Removes ALL downloads except the selected packages (if any)
	 */
	public void clean(ProductPackage pp) {
		// Caches are dropped first so the listJavaPackages call below rescans instead of using a
		// stale set.
		latestUpdate = null;
		javaPackages = null;

		if (!Files.isDirectory(downloadFolder))
			return;

		// Holds bare file names; with a null package it stays empty and every archive is deleted.
		Collection<String> toKeep = new HashSet<>(2);
		if (pp != null) {
			toKeep.add(pp.getFile().getName());
			SemVersion needJavaVersion = null;
			try {
				needJavaVersion = pp.getRequiredJavaVersion();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The Java archive is kept only if one with exactly the required version is
			// downloaded; if reading the requirement fails, only the product archive is kept.
			if (needJavaVersion != null) {
				JavaPackage jp = null;
				for (JavaPackage i : listJavaPackages()) {
					if (i.version().equals(needJavaVersion)) {
						jp = i;
						break;
					}
				}
				if (jp != null) {
					toKeep.add(jp.file().getFileName().toString());
				}
			}
		}

		// Reset again because the lookup above refilled javaPackages with files that may now be
		// deleted.
		latestUpdate = null;
		javaPackages = null;
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(downloadFolder)) {
			for (Path file : stream) {
				if (toKeep.contains(file.getFileName().toString()))
					continue;

				// Only partial downloads and recognised archives are deleted; other files are
				// left; one failed delete ends the loop.
				if (file.getFileName().toString().toLowerCase().endsWith(".download") ||
						ProductPackage.is(file) ||
						JavaPackage.is(file)) {
					Files.delete(file);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Finds the archive by its version-derived file name without scanning; a missing or unreadable
	 * file gives null.
	 */
	public ProductPackage getPackage(ProductVersion version) {
		Path file = downloadFolder.resolve(ProductPackage.toFileName(version));
		if (Files.exists(file)) {
			try {
				return new ProductPackage(file.toFile());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public JavaPackage getJavaPackage(JavaIdentifier javaVersion) {
		if (!Files.isDirectory(downloadFolder))
			return null;

		Path file = downloadFolder.resolve(JavaPackage.toFileName(javaVersion));
		if (!Files.isRegularFile(file))
			return null;

		return new JavaPackage(file, javaVersion, JavaPackage.getArchiveFormat(javaVersion.architecture()));
	}

	/**
	 * Space for length bytes is checked before the folder or file is created. getPackage points at
	 * the final name, which exists only after close has renamed the temp file.
	 */
	public UpdateOutputStream<ProductPackage> store(ProductVersion version, long length) throws IOException {
		latestUpdate = null;
		PathUtil.checkSpace(downloadFolder, length);

		if (!Files.isDirectory(downloadFolder)) {
			Files.createDirectories(downloadFolder);
		}
		final Path f = downloadFolder.resolve(ProductPackage.toFileName(version));
		return new UpdateOutputStream<ProductPackage>(f) {

			@Override
			public ProductPackage getPackage() {
				return new ProductPackage(file.toFile());
			}
		};
	}

	/**
	 * Any write error goes through NotEnoughSpaceException.parse with the target path, so a full
	 * disk is reported for the archive being stored.
	 */
	public static abstract class UpdateOutputStream<T> extends OutputStream {
		protected final Path file;
		private final Path tempFile;
		private OutputStream out;

		UpdateOutputStream(Path file) throws IOException {
			this.file = file;
			this.tempFile = file.getParent().resolve(file.getFileName().toString() + ".download");

			try {
				this.out = Files.newOutputStream(tempFile);
			} catch (IOException e) {
				throw NotEnoughSpaceException.parse(e, file);
			}
		}

		@Override
		public void write(int b) throws IOException {
			try {
				out.write(b);
			} catch (IOException e) {
				throw NotEnoughSpaceException.parse(e, file);
			}
		}

		@Override
		public void write(byte[] b) throws IOException {
			try {
				out.write(b);
			} catch (IOException e) {
				throw NotEnoughSpaceException.parse(e, file);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			try {
				out.write(b, off, len);
			} catch (IOException e) {
				throw NotEnoughSpaceException.parse(e, file);
			}
		}

		@Override
		public void close() throws IOException {
			out.close();
			out = null;

			try {
				// REPLACE_EXISTING lets a repeated download of the same version overwrite the
				// earlier archive; on failure the temp file is deleted and the error rethrown.
				Files.move(tempFile, file, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				// cleanup files
				try {
					Files.delete(tempFile);
				} catch (IOException ignore) {
				}

				throw e;
			}
		}

		@Override
		public String toString() {
			return tempFile.toString();
		}

		public abstract T getPackage();

		/**
		 * Discards a download at any stage: closes an open stream, then deletes whichever of the
		 * final and temp files exist.
		 */
		public void remove() throws IOException {
			if (out != null) {
				out.close();
				out = null;
			}
			if (Files.exists(file)) {
				Files.delete(file);
			}
			if (Files.exists(tempFile)) {
				Files.delete(tempFile);
			}
		}
	}

	public UpdateOutputStream<JavaPackage> storeJava(JavaIdentifier version, long length) throws IOException {
		javaPackages = null;
		PathUtil.checkSpace(downloadFolder, length);

		if (!Files.isDirectory(downloadFolder)) {
			Files.createDirectories(downloadFolder);
		}
		final Path f = downloadFolder.resolve(JavaPackage.toFileName(version));
		return new UpdateOutputStream<JavaPackage>(f) {

			@Override
			public JavaPackage getPackage() {
				return new JavaPackage(file, version, JavaPackage.getArchiveFormat(version.architecture()));
			}
		};
	}

	/**
	 * Deletes only a regular file lying under the download folder; otherwise returns false and
	 * keeps the cache.
	 */
	public boolean removeJava(JavaPackage jp) throws IOException {
		if (!Files.isRegularFile(jp.file()))
			return false;
		if (!jp.file().startsWith(downloadFolder))
			return false;
		this.javaPackages = null; // cache invalidate
		Files.delete(jp.file());
		return true;
	}

////////////////// PROPERTIES
	public int getTry() {
		// Defaults to 0 when unset; a non-numeric value makes parseInt throw
		// NumberFormatException.
		Properties props;
		try {
			props = getProperties();
		} catch (IOException e) {
			throw new RuntimeException("Could not load properties", e);
		}
		return Integer.parseInt(props.getProperty("try", "0"));

	}

	/**
	 * Reloads the file, drops the key and stores the whole set again, so other keys survive.
	 */
	public void resetTryCounter() {
		Properties props;
		try {
			props = getProperties();
			props.remove("try");
			saveProperties(props);
		} catch (IOException e) {
			throw new RuntimeException("Could not alter properties", e);
		}
	}

	/**
	 * A missing or blank value means no lock.
	 */
	public SemVersion getUpdateVersionLock() {
		Properties props;
		try {
			props = getProperties();
		} catch (IOException e) {
			throw new RuntimeException("Could not load properties", e);
		}
		String st = props.getProperty("versionLock");
		if (st == null || st.isBlank())
			return null;
		return new SemVersion(st);
	}

	public void setUpdateVersionLock(SemVersion version) {
		Properties props;
		try {
			props = getProperties();
			if (version != null)
				props.setProperty("versionLock", version.toString());
			else
				props.remove("versionLock");
			saveProperties(props);
		} catch (IOException e) {
			throw new RuntimeException("Could not alter properties", e);
		}
	}

	/**
	 * An unknown stored name is printed and treated as no result.
	 */
	public ProductUpdater.UpdateResult getResult() {
		Properties props;
		try {
			props = getProperties();
		} catch (IOException e) {
			throw new RuntimeException("Could not load properties", e);
		}

		String resultStr = props.getProperty("result");
		if (resultStr != null) {
			try {
				return ProductUpdater.UpdateResult.valueOf(resultStr);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * A missing file gives empty Properties, so getters fall back to their defaults.
	 */
	public Properties getProperties() throws IOException {
		Properties props = new Properties();
		if (Files.exists(propsFile)) {
			try (InputStream in = Files.newInputStream(propsFile)) {
				props.load(in);
			}
		}
		return props;
	}

	/**
	 * A null argument deletes the file instead of writing it.
	 */
	public synchronized void saveProperties(Properties props) throws IOException {
		if (props == null) {
			if (Files.exists(propsFile))
				Files.delete(propsFile);
			return;
		}
		Files.createDirectories(propsFile.getParent());
		try (OutputStream out = Files.newOutputStream(propsFile)) {
			props.store(out, null);
		}
	}

}
