package com.dradelia.theplug;

/**
 * Contains android manifest constants used in the application.
 */
public final class Manifest {

    public static final class permission {
        /**
         * Value is this package name plus ".permission.C2D_MESSAGE"; keep the two in step.
         */
        public static final String C2D_MESSAGE = "com.dradelia.theplug.permission.C2D_MESSAGE";

    }
}
