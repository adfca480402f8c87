package com.eclipsesource.tabrisjs2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * The permission name is the application id followed by the C2D_MESSAGE permission suffix.
         */
        public static final String C2D_MESSAGE = "com.eclipsesource.tabrisjs2.permission.C2D_MESSAGE";
    }
}
