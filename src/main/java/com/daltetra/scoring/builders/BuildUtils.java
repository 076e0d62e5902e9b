/*
 * Opens URLs or streams and deserializes their JSON, optionally gzip-compressed, into a given
 * class with Gson. Every parse creates a fresh Gson from one shared static GsonBuilder. As a
 * result, adapters added through registerAdapter apply to every later parse in the process.
 */
package com.daltetra.scoring.builders;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class BuildUtils {

    // Retrieves a model file from its url and parses it into the model specification.
    public static <T> T parseURL(URL url, Class<T> classOfT) throws IOException {
        // try-with-resources closes the URL stream even if parsing throws. Closing the reader
        // inside parse closes the same stream first.
        try (InputStream is = url.openStream()) {
            return parse(is, classOfT);
        }
    }

    public static <T> T parse(InputStream in, Class<T> classOfT) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return gson().fromJson(reader, classOfT);
        }
    }

    public static <T> T parseGzippedURL(URL url, Class<T> classOfT) throws IOException {
        try (InputStream is = url.openStream()) {
            return parseGzipped(is, classOfT);
        }
    }

    public static <T> T parseGzipped(InputStream in, Class<T> classOfT) throws IOException {
        // Closing the reader and GZIPInputStream also closes the caller's stream. Bytes that are
        // not gzip make the GZIPInputStream constructor throw an IOException.
        try (GZIPInputStream gis = new GZIPInputStream(in); InputStreamReader reader = new InputStreamReader(gis, StandardCharsets.UTF_8)) {
            return gson().fromJson(reader, classOfT);
        }
    }

    /**
     * Mutates the shared builder, so the adapter only takes effect for Gson instances created
     * afterwards.
     */
    public static void registerAdapter(Type type, Object typeAdapter) {
        gsonBuilder.registerTypeAdapter(type, typeAdapter);
    }

    private static final GsonBuilder gsonBuilder = new GsonBuilder();

    /**
     * A new Gson is built on each call, so adapters registered after earlier parses are still
     * picked up.
     */
    private static Gson gson() {
        return gsonBuilder.create();
    }

}
