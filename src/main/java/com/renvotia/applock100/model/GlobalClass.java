package com.renvotia.applock100.model;

/**
 * Values shared by the whole app: the tap counter that paces the ads, and the theme key.
 */
public class GlobalClass {

    public static int globalvar = 0;

    public static String PARAM_VALID_THEME = "valid_teme";
}
