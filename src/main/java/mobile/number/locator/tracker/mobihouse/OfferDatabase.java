package mobile.number.locator.tracker.mobihouse;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Records each offer package the user clicked, by source, in the "offer" table.
 */
public class OfferDatabase extends SQLiteOpenHelper {
    /** First part of the "request" preference; this code holds no value for it. */
    static String apiKeyPart = "";

    public OfferDatabase(Context context) {
        // Version 1. onUpgrade does nothing, so raising the version keeps the existing table as it
        // is.
        super(context, "offers.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key or unique column, so clicking the same package twice stores two rows.
        db.execSQL("create table offer (package text, source text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
