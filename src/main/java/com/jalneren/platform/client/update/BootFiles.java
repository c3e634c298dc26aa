package com.jalneren.platform.client.update;

import com.jalneren.platform.client.Install;
import com.jalneren.platform.common.Json;
import com.jalneren.platform.common.ReleaseList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Boot files are staged into app.next/ together with a staged.json and
 * copied into place by {@link #applyStaged}.
 */
public final class BootFiles {
	/**
	 * readStaged accepts only format 1 with at least one file.
	 */
	record Staged(int format, List<ReleaseList.Entry> files) {
	}

	private BootFiles() {
	}

	/** The boot files of the list that differ from the installed ones. */
	public static List<ReleaseList.Entry> changed(Install install, ReleaseList list) {
		var result = new ArrayList<ReleaseList.Entry>();
		for (var entry : list.filesOf(ReleaseList.BOOT))
			if (!Updater.matches(install.resolve(entry.path()), entry.size(), entry.sha256()))
				result.add(entry);
		return result;
	}

	/** Raw list path "app/Manager.exe" -> app.next/Manager.exe. */
	static Path stagedPath(Install install, String listPath) {
		// Precondition: listPath starts with "app/". readStaged rejects any entry that does not,
		// and a shorter path throws here.
		var inApp = listPath.substring("app/".length());
		return install.appNext().resolve(inApp).normalize();
	}

	static void writeStaged(Install install, List<ReleaseList.Entry> files) throws IOException {
		// This file alone does not make a set ready; readStaged also rechecks every listed file's
		// size and hash.
		Json.writeFile(install.appNext().resolve("staged.json"), new Staged(1, files));
	}

	/** Whether a complete, verified staged set is waiting. */
	public static boolean hasStaged(Install install) {
		return readStaged(install) != null;
	}

	/** The jar files of the staged set. */
	public static List<Path> stagedJars(Install install) {
		var staged = readStaged(install);
		var result = new ArrayList<Path>();
		if (staged != null)
			for (var e : staged.files())
				if (e.path().endsWith(".jar"))
					result.add(stagedPath(install, e.path()));
		return result;
	}

	/** Copies the staged files into place and returns the files it replaced. */
	public static List<Path> applyStaged(Install install) throws IOException {
		var staged = readStaged(install);
		var moved = new ArrayList<Path>();
		// With no complete set, nothing is copied and app.next is left as it is.
		if (staged == null) return moved;
		for (var entry : staged.files()) {
			var from = stagedPath(install, entry.path());
			var to = install.resolve(entry.path());
			// Files already matching are skipped and not reported as replaced.
			if (Updater.matches(to, entry.size(), entry.sha256())) continue;
			Files.createDirectories(to.getParent());
			Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
			moved.add(to);
		}
		// app.next is removed only after every copy succeeded. An exception part-way leaves it in
		// place, so a later call retries and skips files already copied.
		deleteTree(install.appNext());
		return moved;
	}

	/** null: no complete staged set. */
	private static Staged readStaged(Install install) {
		var file = install.appNext().resolve("staged.json");
		try {
			if (!Files.isRegularFile(file)) return null;
			var staged = Json.readFile(file, Staged.class);
			// An empty file list counts as nothing staged.
			if (staged.format() != 1 || staged.files() == null || staged.files().isEmpty())
				return null;
			// One bad path or mismatching file rejects the whole set.
			for (var entry : staged.files())
				if (!entry.path().startsWith("app/") ||
						!Updater.matches(stagedPath(install, entry.path()), entry.size(), entry.sha256()))
					return null;
			return staged;
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
	}

	static void deleteTree(Path folder) throws IOException {
		if (!Files.exists(folder)) return;
		try (var walk = Files.walk(folder)) {
			// Reverse order visits children before their parent, so each directory is empty when
			// it is deleted.
			for (var p : walk.sorted(Comparator.reverseOrder()).toList())
				Files.deleteIfExists(p);
		}
	}
}
