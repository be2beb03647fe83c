package com.beardedhen.common.remote.serialiser;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The JSONSerialiser uses GSON to transform
 * JSON into and out of Java Objects.
 *
 */
public class JSONSerialiser implements Serialiser {

    @Override
    public <T> T read(InputStream is, Class<T> clazz) {
        // A new Gson is created on every call; no state is kept between reads.
        Gson gson = new Gson();
        // Decodes with the platform default charset. The stream is not closed here.
        InputStreamReader reader = new InputStreamReader(is);
        return gson.fromJson(reader, clazz);
    }

    @Override
    public String write(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

}
