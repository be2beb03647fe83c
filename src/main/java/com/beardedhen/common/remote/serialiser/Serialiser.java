package com.beardedhen.common.remote.serialiser;

import java.io.InputStream;

/**
 * Turns request payloads into text and response bodies into objects.
 */
public interface Serialiser {

    public <T> T read(InputStream is, Class<T> clazz) throws Exception;

    public String write(Object object) throws Exception;
}
