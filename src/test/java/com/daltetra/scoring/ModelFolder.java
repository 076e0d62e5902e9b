/*
 * Test helper that writes an exported model folder to disk and gives its location to the builders
 * as a URL. The writer methods return the same instance, so files chain onto one folder, while sub
 * starts another folder below it. row turns alternating keys and values into a RawObservation to
 * score.
 */
package com.daltetra.scoring;

import com.daltetra.scoring.util.RawObservation;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a small exported model folder for a test. JSON is given with single quotes, which become
 * double quotes.
 */
public class ModelFolder {
	public final Path dir;

	public ModelFolder(Path dir) {
		this.dir = dir;
	}

	/** A folder with dss_pipeline_meta.json, an empty split/split.json and the model file. */
	public static ModelFolder of(Path dir, String meta, String model) {
		// The split file is written so that every folder has one; a test that needs a schema
		// overwrites it through json.
		return new ModelFolder(dir).json("dss_pipeline_meta.json", meta).json("split/split.json", "{}").gz("dss_pipeline_model.gz", model);
	}

	public ModelFolder json(String name, String json) {
		// The quote swap applies to the whole text, so a single quote meant inside a value also
		// becomes a double quote.
		write(name, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8), false);
		return this;
	}

	public ModelFolder gz(String name, String json) {
		write(name, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8), true);
		return this;
	}

	private void write(String name, byte[] data, boolean gzip) {
		try {
			Path file = dir.resolve(name);
			// Parent folders such as split/ or parts/<name>/ are created first, so nested names
			// can be written directly.
			Files.createDirectories(file.getParent());
			// Closing the GZIP stream writes the gzip trailer, so try-with-resources finishes the
			// file before any builder reads it.
			try (OutputStream out = gzip ? new GZIPOutputStream(Files.newOutputStream(file)) : Files.newOutputStream(file)) {
				out.write(data);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public ModelFolder sub(String name) {
		return new ModelFolder(dir.resolve(name));
	}

	public URL url() {
		try {
			return dir.toUri().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static RawObservation row(Object... keysAndValues) {
		Map<String, Object> data = new HashMap<>();
		// Keys and values alternate: an odd count makes keysAndValues[i + 1] throw
		// ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return new RawObservation(data);
	}
}
