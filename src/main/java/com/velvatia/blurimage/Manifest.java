/*
 * Holds a permission name string as a constant nested under a permission class.
 */
package com.velvatia.blurimage;

public final class Manifest {
    public static final class permission {
        /**
         * GCM
         */
        public static final String C2D_MESSAGE="com.velvatia.xoanenanh.permission.C2D_MESSAGE";
    }
}
