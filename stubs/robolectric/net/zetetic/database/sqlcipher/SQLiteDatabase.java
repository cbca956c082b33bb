// Test-host stand-in for SQLCipher's native library (net.zetetic:sqlcipher-android has no JVM build): replaces the
// library's SQLiteDatabase on the Robolectric test classpath with the members the SDK calls, over Android's own
// SQLite (android.database.sqlite), WITHOUT encryption: the key is not applied, and SQLCipher's own SQL functions
// (sqlcipher_export) do not exist here, so statements using them fail as unknown functions.
package net.zetetic.database.sqlcipher;

import net.zetetic.database.DatabaseErrorHandler;

public class SQLiteDatabase {

    /** As in SQLCipher: makes the cursors of queries; the stand-in takes none. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openDatabase(String path, byte[] password, CursorFactory factory, int flags,
                                              DatabaseErrorHandler errorHandler, SQLiteDatabaseHook hook) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public void rawExecSQL(String sql, Object... args) {
        db.execSQL(sql, args);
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
