package com.beardedhen.common.ui.map;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView which displays the Google Map HTML content.
 */
public class GoogleMapView extends WebView {

    /**
     * Listener called upon loading completely.
     */
    private GoogleMapLoadedListener loadedListener;

    /**
     * The coordinates for the current location.
     */
    private Location currentLocation;

    /**
     * The coordinates for the destination.
     */
    private Location destination;

    /**
     * Whether to show the street view of the destination.
     */
    private boolean streetView;

    /**
     * Whether to show the option of switching to a street view.
     */
    private boolean showStreetViewControl;

    /**
     * Whether to show the map type control.
     */
    private boolean showMapTypeControl;

    /**
     * Whether to show the map scale control.
     */
    private boolean showScaleControl;

    /**
     * Whether to show the map zoom control.
     */
    private boolean showZoomControl;

    /**
     * Constructor.
     * @param context the context to use.
     */
    public GoogleMapView(final Context context) {
        super(context);
        initialise();
    }

    /**
     * Constructor.
     * @param context the context to use.
     * @param attrs the attribute set.
     * @param defStyle the style.
     */
    public GoogleMapView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialise();
    }

    /**
     * Constructor.
     * @param context the context to use.
     * @param attrs the attribute set.
     */
    public GoogleMapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    /**
     * Sets up the web view.
     */
    private void initialise() {
        // The page's script reads every value through the "android" bridge, so JavaScript must be
        // on. Loading images lets the map tiles show.
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setLoadsImagesAutomatically(true);
    }

    /**
     * Loads the Google map view with a map at the current location.
     * @param location the location.
     * @param page the HTML content.
     */
    public void loadMap(final Location location, final String page) {
        // With a null destination the page sees isDestinationSet() as false and reads 0 for both
        // destination coordinates. The street view flag is true and all four controls are off.
        loadRouteMap(location, null, true, false, false, false, false, page);
    }

    /**
     * Loads the Google Map view with a map at the current location and routing to the destination.
     * @param currentLocation the current location.
     * @param destination the destination.
     * @param streetView whether to show the destination in the street view layer.
     * @param showStreetViewControl whether to show the street view control.
     * @param showMapTypeControl whether to show the map type control.
     * @param showScaleControl whether to show the map scale control.
     * @param showZoomControl whether to show the map zoom control.
     * @param page the HTML content.
     */
    public void loadRouteMap(final Location currentLocation, final Location destination,
                               final boolean streetView, final boolean showStreetViewControl,
                               final boolean showMapTypeControl, final boolean showScaleControl,
                               final boolean showZoomControl, final String page) {
        // These fields are read by page script through JavaScriptInterface, so they are stored
        // before the page is loaded.
        this.currentLocation = currentLocation;
        this.destination = destination;
        this.streetView = streetView;
        this.showStreetViewControl = showStreetViewControl;
        this.showMapTypeControl = showMapTypeControl;
        this.showScaleControl = showScaleControl;
        this.showZoomControl = showZoomControl;
        // Each call installs a new client in place of the old one. The listener is read when the
        // page finishes, not now, so setLoadedListener can still be called after this method.
        this.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                if (loadedListener != null) {
                    loadedListener.onMapLoaded();
                }
            }
        });
        // Page script reaches these methods through the global object named "android", which must
        // be added before the page loads.
        addJavascriptInterface(new JavaScriptInterface(), "android");
        loadUrl(page);
    }

    /**
     * Sets the loaded listener.
     * @param l the listener.
     */
    public void setLoadedListener(final GoogleMapLoadedListener l) {
        loadedListener = l;
    }

    /**
     * Interface for passing values to JavaScript.
     */
    private class JavaScriptInterface {

        /**
         * Returns whether the destination is set.
         * @return true if set, false otherwise.
         */
        public boolean isDestinationSet() {
            // Page script calls these methods, not Java code. currentLocation must be non-null,
            // because the current coordinate getters dereference it without a check.
            return destination != null;
        }

        /**
         * Returns the current latitude.
         * @return the current latitude.
         */
        public double getCurrentLatitude() {
            return currentLocation.getLatitude();
        }

        /**
         * Returns the current longitude.
         * @return the current longitude.
         */
        public double getCurrentLongitude() {
            return currentLocation.getLongitude();
        }

        /**
         * Returns the destination latitude.
         * @return the destination latitude.
         */
        public double getDestinationLatitude() {
            // A missing destination reads as 0, which is also a real coordinate, so page script
            // should check isDestinationSet() first.
            return destination != null ? destination.getLatitude() : 0;
        }

        /**
         * Returns the destination longitude.
         * @return the destination longitude.
         */
        public double getDestinationLongitude() {
            return destination != null ? destination.getLongitude() : 0;
        }

        /**
         * Returns whether to show the street view.
         * @return true if so, false otherwise.
         */
        public boolean isStreetView() {
            return streetView;
        }

        /**
         * Returns whether to show the street view control.
         * @return true if so, false otherwise.
         */
        public boolean showStreetViewControl() {
            return showStreetViewControl;
        }

        /**
         * Returns whether to show the map type control.
         * @return true if so, false otherwise.
         */
        public boolean showMapTypeControl() {
            return showMapTypeControl;
        }

        /**
         * Returns whether to show the map scale control.
         * @return true if so, false otherwise.
         */
        public boolean showScaleControl() {
            return showScaleControl;
        }

        /**
         * Returns whether to show the map zoom control.
         * @return true if so, false otherwise.
         */
        public boolean showZoomControl() {
            return showZoomControl;
        }
    }
}
