/*
 * When the device reports boot completion, schedules two repeating actions through
 * PSTReceiver.setActionRepeating, one with interval 60 and one with 300.
 */
package com.belmeza.pst;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            PSTReceiver.setActionRepeating(context, "com.belmeza.pst.StartService", 60);
            PSTReceiver.setActionRepeating(context, "com.belmeza.pst.CheckNotification", 300);
        }
    }
}
