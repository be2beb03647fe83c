/*
 * Converts distances between miles, kilometres and metres using float arithmetic and two fixed
 * factors.
 */
package com.beardedhen.common.utils;

public class MetricsUtils {

    /**
     * Kilometres per mile; dividing 16.09344 km by it gives 10 miles, and multiplying 10 miles by
     * it gives 16.09344 km.
     */
    private static final float MILES_TO_KMS_MULTIPLIER = 1.609344f;

    /**
     * Metres per kilometre; 2500 metres divided by it gives 2.5 kilometres.
     */
    private static final float METERS_TO_KMS_MULTIPLIER = 1000f;

    public static float getMilesFromKilometers(float kilometers) {
        return kilometers / MILES_TO_KMS_MULTIPLIER;
    }

    public static float getKilometersFromMiles(float miles) {
        return miles * MILES_TO_KMS_MULTIPLIER;
    }

    public static float getKilometersFromMeters(float meters) {
        return meters/METERS_TO_KMS_MULTIPLIER;
    }

    public static float getMetersFromKilometers(float kiloMeters) {
        return kiloMeters * METERS_TO_KMS_MULTIPLIER;
    }
}
