/*
 * Checks incoming broadcasts against one custom overlay-management action string and takes no
 * action whether it matches or not.
 */
package com.renvotia.applock100;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ManageOverlayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if("com.com.renvotia.applock100.ACTION_MANAGE_OVERLAY".equals(intent.getAction())){

        }
    }
}
