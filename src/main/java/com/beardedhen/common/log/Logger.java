package com.beardedhen.common.log;

/**
 * Holds the common log tag.
 */
public interface Logger {

    /**
     * One shared tag, so all library log lines can be filtered together.
     */
    public static final String TAG = "BeardedHen";

}
