// Test-host stand-in for SQLCipher's native library (net.zetetic:sqlcipher-android has no JVM build): replaces the
// library's SupportOpenHelperFactory on the Robolectric test classpath. It opens the database with Android's own
// SQLite (androidx.sqlite's framework helper), WITHOUT encryption: the passphrase is not used.
package net.zetetic.database.sqlcipher;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {

    public SupportOpenHelperFactory(byte[] password) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return new FrameworkSQLiteOpenHelperFactory().create(configuration);
    }
}
