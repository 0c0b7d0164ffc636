package com.renvotia.applock100.utils;

/**
 * Addresses of the theme server. The server is a setting: the system property
 * "applock.theme.server" (default: this machine, port 8080).
 */
public class Urls {

    public static String BASE_URL = System.getProperty("applock.theme.server", "http://localhost:8080");

    public static String GET_THEMES = BASE_URL + "/api/getThemes";
}
