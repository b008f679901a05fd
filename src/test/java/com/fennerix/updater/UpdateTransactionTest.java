/*
 * Checks that UpdateTransaction.rollback restores an install folder exactly. Before the rollback,
 * apply overwrites and adds files and removeUntouched deletes a plugin folder. tree captures every
 * path with its content so that the before and after states compare in one assertEquals.
 */
package com.fennerix.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateTransactionTest {
	@TempDir
	Path tmp;

	/** Every path below dir with its content, "" for a folder. */
	static Map<String, String> tree(Path dir) throws IOException {
		// TreeMap keeps the paths sorted so two snapshots compare regardless of walk order; the
		// root itself is stored as "".
		Map<String, String> tree = new TreeMap<>();
		try (Stream<Path> files = Files.walk(dir)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				tree.put(dir.relativize(f).toString(), Files.isDirectory(f) ? "" : Files.readString(f));
			}
		}
		return tree;
	}

	@Test
	void rollbackUndoesApplyAndRemoveUntouched() throws IOException {
		Path install = tmp.resolve("install");
		Files.createDirectories(install.resolve("plugins/gone_1.0.0/lib"));
		Files.writeString(install.resolve("plugins/kept.txt"), "old");
		Files.writeString(install.resolve("plugins/gone_1.0.0/plugin.xml"), "gone");
		Files.writeString(install.resolve("plugins/gone_1.0.0/lib/a.jar"), "lib");
		Map<String, String> before = tree(install);
		Path zip = tmp.resolve("product_2.0.0+2.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			// Folder entries get no bytes and files get "new", all under the top folder p, which
			// apply strips.
			for (String name : new String[] { "p/", "p/plugins/", "p/plugins/kept.txt", "p/plugins/new_2.0.0/",
					"p/plugins/new_2.0.0/plugin.xml" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.endsWith("/") ? new byte[0] : "new".getBytes(StandardCharsets.UTF_8));
			}
		}
		// The log goes to tmp/instance, outside install, so the log file does not show up in
		// tree(install).
		Logger log = new ProductUpdater(install.toFile(), tmp.resolve("instance").toFile(), 1);

		UpdateTransaction transaction = new UpdateTransaction(install.toFile(), log);
		transaction.apply(new ProductPackage(zip.toFile()));
		transaction.removeUntouched("plugins");
		// gone_1.0.0 is not in the package, so removeUntouched deletes it together with its lib
		// folder.
		assertFalse(Files.exists(install.resolve("plugins/gone_1.0.0")));
		transaction.rollback();
		// removeBackup after rollback must leave nothing behind, or the tree would differ.
		transaction.removeBackup();

		assertEquals(before, tree(install));
	}
}
