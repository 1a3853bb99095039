package com.garrobex.bbve;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by BaseTestActivity for the power key test. The app never gets the power key as a
 * key event, so the screen going off counts as the press and is passed to that activity.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            ((BaseTestActivity) context).PowerKeyCheck();
        }
    }
}
