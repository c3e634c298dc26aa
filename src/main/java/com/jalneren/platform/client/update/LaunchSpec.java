/*
 * Describes how to start a core version and round-trips it through a properties file. from()
 * copies a release list's launch section. write() stores each list as comma-joined text and the
 * jvm args as numbered keys starting at 1. read() reverses that and sorts the args by number.
 * jvmArgs(core, install) then substitutes the two placeholders for a concrete launch.
 */
package com.jalneren.platform.client.update;

import com.jalneren.platform.common.ReleaseList;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * launch.properties — how Boot starts a core version: main class, class path,
 * module path, added modules and jvm args with the ${core} and ${install}
 * placeholders, stored with java.util.Properties.
 */
public record LaunchSpec(
		String mainClass,
		List<String> classPath,
		List<String> modulePath,
		List<String> addModules,
		List<String> jvmArgs) {

	public static final String FILE = "launch.properties";

	/**
	 * Rejects a blank main class and makes each list unmodifiable. List.copyOf throws on a null
	 * list or a null element, so every list must be present.
	 */
	public LaunchSpec {
		if (mainClass == null || mainClass.isBlank())
			throw new IllegalArgumentException(FILE + " has no mainClass");
		classPath = List.copyOf(classPath);
		modulePath = List.copyOf(modulePath);
		addModules = List.copyOf(addModules);
		jvmArgs = List.copyOf(jvmArgs);
	}

	public static LaunchSpec from(ReleaseList.Launch launch) {
		return new LaunchSpec(launch.mainClass(), launch.classPath(), launch.modulePath(),
				launch.addModules(), launch.jvmArgs());
	}

	public static LaunchSpec read(Path file) throws IOException {
		var p = new Properties();
		try (var in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			p.load(in);
		}
		// The TreeMap orders args by numeric key, so jvmArg.10 follows jvmArg.2, and gaps in the
		// numbering are skipped.
		var args = new TreeMap<Integer, String>();
		for (var name : p.stringPropertyNames()) {
			if (!name.startsWith("jvmArg.")) continue;
			try {
				args.put(Integer.parseInt(name.substring("jvmArg.".length())), p.getProperty(name));
			} catch (NumberFormatException e) {
				throw new IOException("bad key in " + FILE + ": " + name);
			}
		}
		try {
			return new LaunchSpec(
					p.getProperty("mainClass", "").trim(),
					list(p.getProperty("classPath")),
					list(p.getProperty("modulePath")),
					list(p.getProperty("addModules")),
					new ArrayList<>(args.values()));
		} catch (IllegalArgumentException e) {
			// A rejection by the constructor, such as a blank mainClass, is rethrown as
			// IOException, so callers get one failure type for a bad file.
			throw new IOException(e.getMessage(), e);
		}
	}

	public void write(Path file) throws IOException {
		var p = new Properties();
		p.setProperty("mainClass", mainClass);
		// An entry that contains a comma would come back from list() as two entries.
		p.setProperty("classPath", String.join(",", classPath));
		p.setProperty("modulePath", String.join(",", modulePath));
		p.setProperty("addModules", String.join(",", addModules));
		for (int i = 0; i < jvmArgs.size(); i++)
			p.setProperty("jvmArg." + (i + 1), jvmArgs.get(i));
		var text = new StringWriter();
		p.store(text, "How Boot starts this core version");
		Files.createDirectories(file.getParent());
		Files.writeString(file, text.toString(), StandardCharsets.UTF_8);
	}

	/** The jvmArgs with ${core} and ${install} resolved. */
	public List<String> jvmArgs(Path coreFolder, Path installRoot) {
		var result = new ArrayList<String>();
		for (var arg : jvmArgs)
			result.add(arg.replace("${core}", coreFolder.toString())
					.replace("${install}", installRoot.toString()));
		return result;
	}

	/**
	 * Splits on commas, trims each item and drops blank ones, so null gives [] and " a, ,b" gives
	 * [a, b].
	 */
	private static List<String> list(String text) {
		var result = new ArrayList<String>();
		if (text != null)
			for (var item : text.split(",")) {
				if (!item.isBlank()) result.add(item.trim());
			}
		return result;
	}
}
