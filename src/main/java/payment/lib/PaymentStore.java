package payment.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database, with the "messages" table of payments. Each getDatabase is paired with a
 * close; the database is closed when the last user closes it.
 */
public final class PaymentStore extends SQLiteOpenHelper {
    private static PaymentStore instance;
    private final Context app;
    private int users;

    private PaymentStore(Context app) {
        // Schema version 1. onUpgrade does nothing, so raising the version would keep the old
        // table as it is.
        super(app, "mp_payments.db", null, 1);
        this.app = app;
    }

    /** The one store of the application that context belongs to. */
    public static synchronized PaymentStore getInstance(Context context) {
        // A different application context replaces the store. The old one is not closed here.
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new PaymentStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, service_id TEXT, app_id TEXT,"
                + " user_id TEXT, shortcode TEXT, keyword TEXT, pricecode TEXT, product TEXT, service_name TEXT,"
                + " billing_status INTEGER, optin_status INTEGER, optin_keyword TEXT, optin_mtpattern TEXT,"
                + " optin_mopattern TEXT, optin_shortcode TEXT, created_at INTEGER, updated_at INTEGER,"
                + " product_type INTEGER, credit_name TEXT, credit_amount TEXT, price_currency TEXT,"
                + " price_amount TEXT, confirm_pattern TEXT, failed_pattern TEXT, sku TEXT, request_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    public synchronized SQLiteDatabase getDatabase() {
        // Each call must be matched by exactly one close().
        users++;
        return getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        // Closes beyond the count are ignored. Only the last matching close closes the database.
        if (users > 0 && --users == 0) {
            super.close();
        }
    }
}
