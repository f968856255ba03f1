/*
 * Handles the Play Store install-referrer broadcast by saving its referrer extra under "referrer",
 * which ServerClient.sendPostback reads, and then starting ReferrerInstallService.
 */
package mobile.number.locator.tracker.mobihouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Stores the install referrer and starts ReferrerInstallService, which adds it to this install's
 * postback.
 */
public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            // commit writes synchronously, so the value is stored before the service starts. If
            // the extra is missing, null is stored, which removes the key, and sendPostback then
            // falls back to "NA".
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("referrer", intent.getStringExtra("referrer")).commit();
            context.startService(new Intent(context, ReferrerInstallService.class));
        }
    }
}
