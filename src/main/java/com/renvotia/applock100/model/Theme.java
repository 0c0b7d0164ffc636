package com.renvotia.applock100.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson maps the JSON keys status, msg and themes to these fields.
 */
public class Theme {

    @SerializedName("status")
    public int status;

    @SerializedName("msg")
    public String message;

    @SerializedName("themes")
    public List<Themes> listThemes;

}
