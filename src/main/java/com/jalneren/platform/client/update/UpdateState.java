package com.jalneren.platform.client.update;

import com.jalneren.platform.common.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The local update state (format 1): channel, current version, previous
 * (rollback target), startedOnce (whether current has started), boot (the
 * boot version) and failed (versions that failed to start).
 */
public record UpdateState(
		int format,
		String channel,
		String current,
		String previous,
		boolean startedOnce,
		String boot,
		List<String> failed) {

	public UpdateState {
		// A missing list, e.g. absent from the JSON, becomes empty. The copy keeps the record
		// immutable.
		failed = failed == null ? List.of() : List.copyOf(failed);
	}

	public static UpdateState empty(String channel, String boot) {
		return new UpdateState(1, channel, null, null, false, boot, List.of());
	}

	/** Nothing, unreadable or a foreign format: the empty state. */
	public static UpdateState load(Path file, String defaultChannel, String boot) {
		try {
			if (Files.isRegularFile(file)) {
				var state = Json.readFile(file, UpdateState.class);
				// Any other format falls through to the empty state.
				if (state.format() == 1) return state;
			}
		} catch (IOException | IllegalArgumentException ignored) {
		}
		return empty(defaultChannel, boot);
	}

	public void save(Path file) throws IOException {
		Json.writeFile(file, this);
	}

	/** Records a version that is now on disk. */
	public UpdateState installed(String version) {
		// Installing current again leaves the state unchanged.
		if (version.equals(current)) return this;
		// Current becomes the rollback target only if it has started. E.g. 1.2 started, install
		// 1.3: previous is 1.2. Install 1.4 before 1.3 starts: previous stays 1.2.
		var newPrevious = current != null && startedOnce ? current : previous;
		return new UpdateState(1, channel, version, newPrevious, false, boot, failed);
	}

	/** Marks current as started and takes it off the failed list. */
	public UpdateState started() {
		var cleaned = new ArrayList<>(failed);
		cleaned.remove(current);
		// Once current has started, there is no rollback target.
		return new UpdateState(1, channel, current, null, true, boot, cleaned);
	}

	/** Adds current to the failed list and falls back to previous. */
	public UpdateState fellBack() {
		var cleaned = new ArrayList<>(failed);
		if (current != null && !cleaned.contains(current)) cleaned.add(current);
		// If previous was null, current becomes null too. The fallback is marked started right
		// away.
		return new UpdateState(1, channel, previous, null, true, boot, cleaned);
	}

	public UpdateState withChannel(String newChannel) {
		return new UpdateState(1, newChannel, current, previous, startedOnce, boot, failed);
	}

	public UpdateState withBoot(String newBoot) {
		return new UpdateState(1, channel, current, previous, startedOnce, newBoot, failed);
	}

	/** Whether the version is on the failed list. */
	public boolean hasFailed(String version) {
		return failed.contains(version);
	}
}
