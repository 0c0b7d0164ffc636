/*
 * Plain holder for one app's label, package name and icon, each read and set through accessors.
 * status is a public field that callers read and write directly.
 */
package com.renvotia.applock100.model;

import android.graphics.drawable.Drawable;

/**
 * A launcher app in the lock list; status is true when it is locked.
 */
public class App {

    private String appname;
    private String appsPackagename;
    private Drawable appsIcon;
    /**
     * Defaults to false, so a new App counts as unlocked until it is set.
     */
    public boolean status;

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getAppsPackagename() {
        return appsPackagename;
    }

    public void setAppsPackagename(String appsPackagename) {
        this.appsPackagename = appsPackagename;
    }

    public Drawable getAppsIcon() {
        return appsIcon;
    }

    public void setAppsIcon(Drawable appsIcon) {
        this.appsIcon = appsIcon;
    }
}
