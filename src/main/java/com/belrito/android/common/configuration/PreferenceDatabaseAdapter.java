package com.belrito.android.common.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.CryptoUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class PreferenceDatabaseAdapter {

    private static final String TAG = Log.getTagClient(PreferenceDatabaseAdapter.class);

    public static final String KEY_KEY = "key";
    public static final String KEY_VALUE = "value";
    public static final String KEY_ROWID = "_id";

    private static final String SHARED_PREF_ENCRYPTED_PASS = "shared_pref_encrypted_preference_pass";
    private String password;
    private String packageName;

    private static String DATABASE_NAME = "preference_database";
    private static final String DATABASE_TABLE_PREFERENCES = "preferences";
    private static int DATABASE_VERSION = 1;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private Context mCtx = null;

    private static final String PREFERENCE_DATABASE_CREATE =
            "create table " + DATABASE_TABLE_PREFERENCES + " ("
                    + KEY_ROWID + " integer primary key autoincrement, "
                    + KEY_KEY + " text not null, "
                    + KEY_VALUE + " text not null);";

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(PREFERENCE_DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        }

    }

    public PreferenceDatabaseAdapter(Context ctx) {
        this.mCtx = ctx;
        packageName = ctx.getApplicationContext().getPackageName();
    }

    public PreferenceDatabaseAdapter open() throws SQLException {
        if (mDbHelper != null) {
            try {
                mDb = mDbHelper.getWritableDatabase(password);
                return this;
            } catch (Exception e) {
                // do nothing and recreate database
            }
        }

        mDbHelper = new DatabaseHelper(mCtx);
        SharedPreferences prefs;
        if (TextUtils.isEmpty(password)) {
            prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(mCtx);
            String encryptedPassword = prefs.getString(SHARED_PREF_ENCRYPTED_PASS, null);
            if (!TextUtils.isEmpty(encryptedPassword)) {
                // decrypt password
                password = CryptoUtils.decrypt(mCtx, packageName, encryptedPassword);
            }
        }

        if (TextUtils.isEmpty(password)) {
            File f = mCtx.getDatabasePath(DATABASE_NAME);
            if (f.exists()) {
                f.delete();
            }
            password = createAndSavePassword();
        }

        try {
            mDb = mDbHelper.getWritableDatabase(password);
        } catch (Exception ex) {
            File f = mCtx.getDatabasePath(DATABASE_NAME);
            if (f.exists()) {
                f.delete();
            }
            password = createAndSavePassword();
            mDb = mDbHelper.getWritableDatabase(password);
        }

        return this;
    }

    public void close() {
    }

    public void storePreference(String key, String value) {

        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_VALUE, value);
        int rows = mDb.update(DATABASE_TABLE_PREFERENCES, initialValues, KEY_KEY + "=?", new String[]{key});
        if (rows <= 0) {
            initialValues = new ContentValues();
            initialValues.put(KEY_KEY, key);
            initialValues.put(KEY_VALUE, value);
            rows = (int) mDb.insert(DATABASE_TABLE_PREFERENCES, null, initialValues);
        }
        return;
    }

    public String getPreference(String key, String defaultValue) {

        String res = defaultValue;
        Cursor cursor = mDb.query(DATABASE_TABLE_PREFERENCES, new String[]{KEY_VALUE}, KEY_KEY + "=?", new String[]{key}, null, null, null);
        if (cursor.moveToFirst()) {
            res = cursor.getString(cursor.getColumnIndex(KEY_VALUE));
        }
        cursor.close();

        return res;
    }

    public void deletePreference(String key) {
        mDb.delete(DATABASE_TABLE_PREFERENCES, KEY_KEY + "=?", new String[]{key});
    }

    private String createAndSavePassword() {
        SecureRandom random = new SecureRandom();
        String newPass = new BigInteger(130, random).toString(32);
        String encryptedPassword = CryptoUtils.encrypt(mCtx, packageName, newPass);
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREF_ENCRYPTED_PASS, encryptedPassword);
        editor.commit();

        return newPass;
    }
}
