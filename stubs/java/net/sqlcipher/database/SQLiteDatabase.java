// Stand-in for SQLCipher for Android (its .aar needs native code not available here): the called API,
// handing on to android.database.sqlite. The database is kept in plain text; keys are accepted and not applied.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static void loadLibs(Context context) {
        // nothing to load: plain SQLite is used
    }

    /**
     * The password and factory are ignored and the file opens unencrypted, whereas SQLCipher keys
     * the database with the password.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    /** Runs a statement; SQLCipher's key and export statements become their plain-SQLite equivalents. */
    public void rawExecSQL(String sql) {
        String plain = sql.replaceAll("(?i)\\s+KEY\\s+'[^']*'", "");
        java.util.regex.Matcher export = java.util.regex.Pattern
                .compile("(?i)SELECT\\s+sqlcipher_export\\('([^']+)'\\)").matcher(plain.trim());
        if (export.matches()) {
            exportTo(export.group(1));
        } else {
            db.execSQL(plain);
        }
    }

    /**
     * Only tables and their rows are copied, with no indexes, views or triggers, whereas
     * SQLCipher's export copies the whole schema.
     */
    private void exportTo(String schema) {
        Cursor tables = db.rawQuery("SELECT name, sql FROM sqlite_master WHERE type='table' AND sql NOT NULL"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
        try {
            while (tables.moveToNext()) {
                String name = tables.getString(0);
                db.execSQL(tables.getString(1).replaceFirst("(?i)CREATE TABLE\\s+\"?" + name + "\"?",
                        "CREATE TABLE " + schema + ".\"" + name + "\""));
                db.execSQL("INSERT INTO " + schema + ".\"" + name + "\" SELECT * FROM main.\"" + name + "\"");
            }
        } finally {
            tables.close();
        }
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void close() {
        db.close();
    }
}
