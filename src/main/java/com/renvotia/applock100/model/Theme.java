package com.renvotia.applock100.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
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

    /**
     * The theme server's answer. An empty or non-JSON body, or one without the themes list, throws
     * JsonSyntaxException, and the caller handles it as a failed request.
     */
    public static Theme fromAnswer(byte[] responseBody) {
        Theme data = new Gson().fromJson(new String(responseBody), Theme.class);
        if (data == null || data.listThemes == null) {
            throw new JsonSyntaxException("No themes list in the answer");
        }
        return data;
    }
}
