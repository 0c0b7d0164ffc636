/*
 * Stand-in for Google Mobile Ads' AdRequest: an empty request, built and handed to the other
 * stand-ins, which send nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
