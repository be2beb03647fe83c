package com.ralnora;

/**
 * The push permission name takes the form of the package name plus ".permission.C2D_MESSAGE".
 */
public final class Manifest {

    public static final class permission {
    //to allow this app to receive push notifications
        public static final String C2D_MESSAGE="com.ralnora.permission.C2D_MESSAGE";
    }
}
