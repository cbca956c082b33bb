package com.pelberen.sdk.services.chatService;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class EncryptedDatabaseHelper {

    public static void encryptDatabase(Context context, String dbName, String passPhrase) {
        try {
            File file = context.getDatabasePath(dbName);
            if (!file.exists() || isEncrypted(file)) {
                return;
            }

            String fileName = file.getAbsolutePath();

            SQLiteDatabase database = SQLiteDatabase.openDatabase(fileName, "".getBytes(StandardCharsets.UTF_8), null, 0, null, null);
            File tempFile = null;
            int schemaVersion;
            try {
                tempFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
                // export the plain database into an encrypted copy
                database.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", tempFile.getAbsolutePath(), passPhrase.replace("'", "''")));
                database.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                database.rawExecSQL("DETACH DATABASE encrypted;");
                schemaVersion = database.getVersion();
            } catch (Exception e) {
                if (tempFile != null) {
                    tempFile.delete();
                }
                throw e;
            } finally {
                database.close();
            }

            SQLiteDatabase encryptedDbInstance = SQLiteDatabase.openDatabase(tempFile.getAbsolutePath(), passPhrase.getBytes(StandardCharsets.UTF_8), null, 0, null, null);
            encryptedDbInstance.setVersion(schemaVersion);
            encryptedDbInstance.close();
            file.delete();
            tempFile.renameTo(file);

        } catch (Exception ex) {
            ex.printStackTrace();

        }

    }

    public static String getOrCreatePassPhrase(Context context) {
        SharedPreferences encryptedPrefs = getEncryptedPrefs(context);
        String databasePass = null;

        if (encryptedPrefs != null) {
            databasePass = encryptedPrefs.getString("DB_PASS_PHRASE", null);
            if (databasePass == null) {
                UUID passUUID = UUID.randomUUID();
                encryptedPrefs.edit().putString("DB_PASS_PHRASE", passUUID.toString()).apply();
                databasePass = passUUID.toString();
            }
        }

        return databasePass;
    }

    /**
     * The databases' passphrase, created on first use like getOrCreatePassPhrase.
     */
    public static String getPassPhrase(Context context) {
        return getOrCreatePassPhrase(context);
    }

    public static SharedPreferences getEncryptedPrefs(Context context) {
        SharedPreferences sharedPrefs = null;

        try {
            MasterKey masterKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            sharedPrefs = EncryptedSharedPreferences.create(context, "db_shared_prefs", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException ex) {
            ex.printStackTrace();
        }

        return sharedPrefs;
    }

    // a plain SQLite file starts with this 16-byte header
    public static boolean isEncrypted(final File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            final byte[] buf = new byte[16];
            if (16 == fis.read(buf)) {
                return !new String(buf, StandardCharsets.US_ASCII).equals("SQLite format 3\u0000");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
