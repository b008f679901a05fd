/*
 * Wraps one downloaded product zip and reads facts from it without unpacking it. The constructor
 * parses the version from the file name and rejects any other name, so is() reuses it as a test.
 * calculateUnpackedSize sums the entry sizes for a space check, and getRequiredJavaVersion finds
 * configuration/config.ini below the package's top folder and turns its osgi.requiredJavaVersion
 * into a SemVersion. Each reading method opens and closes its own ZipFile, so no handle is held
 * between calls.
 */
package com.fennerix.updater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A downloaded product update: a zip named product_&lt;version&gt;.zip that holds the whole
 * product under one top folder.
 */
public class ProductPackage {
	/**
	 * matches() must cover the whole name, so "product_2.0.0+5.zip" gives the group "2.0.0+5"
	 * while "product_2.0.0+5.zip.download" is rejected.
	 */
	private static final Pattern FILE_NAME = Pattern.compile("product_(.+)\\.zip");
	private static final String CONFIG_FILE = "configuration/config.ini";
	private static final String REQUIRED_JAVA_VERSION = "osgi.requiredJavaVersion";

	private final File file;
	private final ProductVersion version;

	/**
	 * @throws IllegalArgumentException if the file name does not hold a product version.
	 */
	public ProductPackage(File file) {
		this.file = file;
		Matcher m = FILE_NAME.matcher(file.getName());
		if (!m.matches()) {
			throw new IllegalArgumentException("Invalid product package name format: " + file);
		}
		// ProductVersion also needs a numeric build part, so "product_2.0.0.zip" fails here with
		// IllegalArgumentException too.
		this.version = new ProductVersion(m.group(1));
	}

	public File getFile() {
		return file;
	}

	public ProductVersion version() {
		return version;
	}

	public static String toFileName(ProductVersion version) {
		return "product_" + version + ".zip";
	}

	/**
	 * @return if a given file is a product package file.
	 */
	public static boolean is(Path file) {
		// Folders and missing paths are rejected before the name is parsed.
		if (!Files.isRegularFile(file)) {
			return false;
		}
		try {
			new ProductPackage(file.toFile());
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * @return the sum of the uncompressed sizes of the package entries.
	 */
	public long calculateUnpackedSize() throws IOException {
		long size = 0;
		try (ZipFile zip = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> en = zip.entries();
			while (en.hasMoreElements()) {
				// getSize() is -1 when an entry's size is unknown, and such entries count as 0
				// instead of lowering the sum.
				size += Math.max(0, en.nextElement().getSize());
			}
		}
		return size;
	}

	/**
	 * @return the Java version that the package's config.ini requires, or null if it sets none.
	 */
	public SemVersion getRequiredJavaVersion() throws IOException {
		try (ZipFile zip = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> en = zip.entries();
			while (en.hasMoreElements()) {
				ZipEntry ze = en.nextElement();
				// Backslashes become '/' so that the folder strip below works with either
				// separator. A name with no '/' has indexOf -1 and is compared whole, while
				// "product/configuration/config.ini" becomes "configuration/config.ini" and
				// matches in any case.
				String name = ze.getName().replace('\\', '/');
				// Strip the package's top folder, as UpdateTransaction does
				if (!name.substring(name.indexOf('/') + 1).equalsIgnoreCase(CONFIG_FILE)) {
					continue;
				}
				Properties config = new Properties();
				try (InputStream in = zip.getInputStream(ze)) {
					config.load(in);
				}
				String value = config.getProperty(REQUIRED_JAVA_VERSION);
				// Only the first matching entry is read. A missing key gives null, and otherwise
				// JavaVersion turns a value such as "17" into 17.0.0.
				return value == null ? null : new JavaVersion(value.trim()).toSemVersion();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return file.getName();
	}
}
