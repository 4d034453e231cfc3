/*
 * Closes the activity it was built with when a "finishActivity" broadcast arrives, and register is
 * what binds it to that activity for this one action.
 */
package com.ralnevio.documentreader.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Finishes the SDK's screen on the "finishActivity" broadcast that stopScanner and stopRFIDReader
 * send to this package.
 */
class FinishActivityReceiver extends BroadcastReceiver {
    private final Activity activity;

    FinishActivityReceiver(Activity activity) {
        this.activity = activity;
    }

    void register() {
        IntentFilter filter = new IntentFilter("finishActivity");
        // From Android 13 on, a runtime receiver can name its export flag, and
        // RECEIVER_NOT_EXPORTED accepts the broadcast only from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
