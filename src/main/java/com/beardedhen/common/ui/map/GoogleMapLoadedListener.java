package com.beardedhen.common.ui.map;

/**
 * Allows for the hooking in of post-map loading logic.
 */
public interface GoogleMapLoadedListener {

    /**
     * Called upon the map loading completely
     */
    void onMapLoaded();
}
