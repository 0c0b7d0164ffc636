/*
 * String keys naming the token-sent flag and the registration-complete event.
 */
package com.renvotia.applock100.gcm;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
