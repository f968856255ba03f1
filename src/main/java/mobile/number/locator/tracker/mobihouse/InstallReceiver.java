/*
 * Reacts to fresh app installs and starts InstallService when the new package is one that FullAd
 * recorded and that appears among the offer slots kept in preferences. onReceive takes the package
 * from the broadcast data, checks the offer table for it, then finds its name and type with
 * findOfferEntry.
 */
package mobile.number.locator.tracker.mobihouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

public class InstallReceiver extends BroadcastReceiver {

    /**
     * Set in onReceive before findOfferEntry is called; findOfferEntry reads it and needs it set.
     */
    SharedPreferences prefs;

    /**
     * Same query as FullAd.countOffers: the row count, or -1 when the database read fails.
     */
    public int countOffers(Context context, String packageName, String source) {
        int count = -1;
        try {
            OfferDatabase offerDatabase = new OfferDatabase(context);
            SQLiteDatabase readableDatabase = offerDatabase.getReadableDatabase();
            Cursor rawQuery = readableDatabase.rawQuery("select count(*) from offer where package = ? and source = ?",
                    new String[]{String.valueOf(packageName), String.valueOf(source)});
            rawQuery.moveToFirst();
            count = rawQuery.getInt(0);
            rawQuery.close();
            readableDatabase.close();
            offerDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Scans main slots 1..numOffers first, then extra slots 1..numExtraOffers ("N" keys). The
     * first match wins. Returns {package, offerName, offerType}, or null.
     */
    String[] findOfferEntry(String packageName, int numOffers, int numExtraOffers) {
        for (int i = 1; i <= numOffers; i++) {
            if (this.prefs.getString("packageElement" + i, "NA").equals(packageName)) {
                return new String[]{
                        this.prefs.getString("packageElement" + i, "NA"),
                        this.prefs.getString("offerName" + i, "NA"),
                        this.prefs.getString("offerType" + i, "NA")};
            }
        }
        for (int i = 1; i <= numExtraOffers; i++) {
            if (this.prefs.getString("packageElementN" + i, "NA").equals(packageName)) {
                return new String[]{
                        this.prefs.getString("packageElementN" + i, "NA"),
                        this.prefs.getString("offerNameN" + i, "NA"),
                        this.prefs.getString("offerTypeN" + i, "NA")};
            }
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String packageName;
            if (intent != null) {
                if (intent.getAction() != null
                        && intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
                        && !intent.hasExtra(Intent.EXTRA_REPLACING)) {
                    this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String data = intent.getData().toString();
                    // Data such as "package:com.example.app" yields "com.example.app".
                    packageName = data.substring(data.indexOf(':') + 1);
                    try {
                        // Only an exact 0 stops here; a -1 from a failed query still goes on to
                        // the slot lookup.
                        if (countOffers(context, packageName, "offers") == 0) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (packageName != null) {
                            if (packageName.length() > 0) {
                                // Searches two main slots and one extra slot, in that order.
                                String[] offerEntry = findOfferEntry(packageName, 2, 1);
                                // offerEntry[0] is the stored package that matched, so the
                                // equality holds whenever an entry is found.
                                if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
										&& offerEntry != null && offerEntry.length == 3
                                        && offerEntry[0].equals(packageName)) {
                                    // Hands the package with its stored offer name and type to
                                    // InstallService; missing name or type keys arrive as "NA".
                                    context.startService(new Intent(context, InstallService.class)
                                            .putExtra("packageName", packageName)
											.putExtra("offerName", offerEntry[1]).putExtra("offerType", offerEntry[2]));
                                }
                            }
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }
}
