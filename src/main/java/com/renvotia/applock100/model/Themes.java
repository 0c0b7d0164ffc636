/*
 * Serializable theme record whose annotations map JSON keys such as theme_id and playstore_url
 * onto fields; isNative and isSelected are unannotated flags that default to false.
 */
package com.renvotia.applock100.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Themes implements Serializable {

    @SerializedName("theme_id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("package")
    public String packagename;

    @SerializedName("theme_image")
    public String themeImage;

    @SerializedName("playstore_url")
    public String playstore;

    public boolean isNative = false;
    public boolean isSelected = false;
}
