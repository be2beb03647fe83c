package com.beardedhen.common.remote.serialiser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;

/**
 * The XMLSerialiser uses SimpleXML to transform
 * XML into and out of Java Objects.
 *
 */
public class XMLSerialiser implements Serialiser {

    private Persister persister;

    public XMLSerialiser() {
        this.persister = new Persister();
    }

    /**
     * Optional Strategy can be used to navigate deeply nested xml structures.
     *
     * @param matcher the strategy matcher
     */
    public XMLSerialiser(Matcher matcher) {
        // The Persister uses the matcher to find transforms for converting values to and from
        // text.
        this.persister = new Persister(matcher);
    }

    @Override
    public <T> T read(InputStream is, Class<T> clazz) throws Exception {
        // The caller owns the stream; it is not closed here.
        return persister.read(clazz, is);
    }

    @Override
    public String write(Object object) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        persister.write(object, os);
        // Decodes the written bytes with the platform default charset.
        return os.toString();
    }

}
