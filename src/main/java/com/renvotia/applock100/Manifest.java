/*
 * Holds the names of this app's two custom permissions as string constants so code can refer to
 * them.
 */
package com.renvotia.applock100;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.renvotia.applock100.permission.C2D_MESSAGE";
        public static final String myPermission="com.renvotia.applock100.myPermission";



    }
}
