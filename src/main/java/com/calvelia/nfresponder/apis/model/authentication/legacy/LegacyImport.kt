package com.calvelia.nfresponder.apis.model.authentication.legacy

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import app.json2.JsonParser2
import app.net.ApiResponse
import app.secure.storage.PreferenceStore
import app.util.StringUtils
import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.authentication.transport.AuthenticationTransport
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.pushnotifications.WakeupCallRepository
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

class LegacyImport(private val context: Context) {

    enum class Generation {
        PRE_2016_LEGACY,
        PRE_AUG_2016,
        UP_TO_DATE
    }

    companion object {
        const val LOG_TAG = "LoginImport"

        private const val DATABASE_NAME = "SnapDatabase.db"
        private const val SELECTED_REGION_KEY = "region_key"
        private const val NAME_KEY = "NameKey"
        private const val URL_KEY = "UrlKey"
        private val SAFEAPP_PREFS_NAME = StringUtils.getLabel() + "Prefs"

        fun cleanupOldVersionTraces(context: Context): Boolean {
            var result = false
            try {
                // Delete preferences used in previous version
                val prefs = context.getSharedPreferences(SAFEAPP_PREFS_NAME, 0)
                prefs.edit().clear().apply()

                WakeupCallRepository.clearWakeupCalls()

                // Delete old Database
                result = context.getDatabasePath(DATABASE_NAME).delete()
            } catch (e: Exception) {
            }

            return result
        }

        fun migratePrefs(context: Context) {
            val prefs = context.getSharedPreferences(SAFEAPP_PREFS_NAME, 0)
            if (prefs.all.isNotEmpty()) {
                // Migrate 'Show instructions setting'
                PreferenceStore.putBoolean(
                    context, "should_show_instructions_screen",
                    prefs.getBoolean("showTutorialView", false)
                )
                // Migrate 'UDID'
                PreferenceStore.putString(
                    context,
                    "device_id",
                    prefs.getString("device_id", "") ?: ""
                )

                // Migrate old Token
                PreferenceStore.putString(
                    context, "LegacyAppsToken",
                    prefs.getString("token", "") ?: ""
                )
            }
        }
    }

    // Legacy information gathered in one place so the migration can be performed
    class CompatData {
        internal var generation: Generation? = null

        // Server info
        internal var serverUri: String? = null
        internal var serverName: String? = null

        // User info
        internal var userName: String? = null
        internal var userId: Int = 0
        internal var fullName: String? = null

        // Organization info
        internal var orgId: Int = 0
        internal var orgName: String? = null

        // Security
        internal var securityToken: String? = null
    }

    private var compatData: CompatData? = null

    init {
        var db: SQLiteDatabase? = null
        try {
            db = openDatabase(DATABASE_NAME)
            if (db != null) {
                compatData = read(db)
                db.close()
            }
        } catch (e: Exception) {
        }

        // Checks for Second Generation
        if (compatData == null) {
            compatData = restoreSecondGeneration(this.context)
        }
    }

    fun canMigrate(): Boolean {
        return compatData != null
    }

    fun migrateUser(): ApiResponse? {
        var response: ApiResponse? = null
        val thisCompatData = this.compatData
        if (thisCompatData == null) {
            return ApiResponse(RuntimeException("Cannot migrate"))
        }

        var securityToken: String? = ""
        if (thisCompatData.generation === Generation.PRE_2016_LEGACY) {
            securityToken = obtainSecurityTokenFromLogs()
        } else if (thisCompatData.generation === Generation.PRE_AUG_2016) {
            securityToken = thisCompatData.securityToken
        }

        thisCompatData.securityToken = securityToken

        // Validate token if it was found
        if (securityToken != null && securityToken.isNotEmpty()) {
            val transport = AuthenticationTransport
            val result = transport
                .authenticateWithSecurityToken(
                    this.context,
                    thisCompatData.serverUri ?: "",
                    securityToken,
                    thisCompatData.orgId.toLong()
                )
            response = result.httpRetcode
            if (result.isSuccess) {
                // Perform login right after
                response = transport.doLogin(this.context, result).httpRetcode
            }
        }

        if (response == null) {
            response = ApiResponse(RuntimeException("Cannot Migrate"))
        }

        return response
    }

    private fun obtainSecurityTokenFromLogs(): String? {
        try {
            val REGEX_AUTHENTICATION =
                "^([0-9:\\s/]+).*\"SecurityToken\":\"([^\"]+)\".*"
            val pattern = Pattern.compile(REGEX_AUTHENTICATION)
            val formatter = SimpleDateFormat("dd/MM/yy hh:mm:ss", Locale.getDefault())
            val safesnapLogDir = File(Environment.getExternalStorageDirectory(), "com.belrorix.android")
            var securityTokenFromLogs = ""
            var lastAuthenticationDate: java.util.Date
            var timeStamp: Long = 0
            if (safesnapLogDir.exists() && safesnapLogDir.isDirectory) {
                for (file in safesnapLogDir.listFiles() ?: emptyArray()) {
                    if (file.name.matches(".*.log".toRegex())) {
                        val fstream = FileInputStream(file)
                        val br = BufferedReader(InputStreamReader(fstream))
                        var strLine: String?

                        strLine = br.readLine()
                        while (strLine != null) {
                            val matcher = pattern.matcher(strLine)
                            if (matcher.find()) {
                                // match DateTime if token is found
                                try {
                                    lastAuthenticationDate = formatter.parse(matcher.group(1) ?: "") ?: break
                                    if (lastAuthenticationDate.time > timeStamp) {
                                        // greater than the last date, so use as possibly latest security token
                                        timeStamp = lastAuthenticationDate.time
                                        securityTokenFromLogs =
                                            matcher.group(2) ?: break
                                    }
                                } catch (ex: Exception) {

                                }

                            }
                            strLine = br.readLine()
                        }
                    }
                }
            }
            return securityTokenFromLogs
        } catch (ex: Exception) {
            return null
        }

    }

    private fun openDatabase(databaseName: String): SQLiteDatabase? {
        var db: SQLiteDatabase? = null
        try {
            val dbFile = context
                .getDatabasePath(databaseName)
            if (dbFile.exists()) {
                db = SQLiteDatabase.openDatabase(
                    dbFile.absolutePath,
                    null, SQLiteDatabase.OPEN_READWRITE
                )
            }
        } catch (e: Exception) {
        }

        return db
    }

    fun read(db: SQLiteDatabase?): CompatData? {
        if (db == null) {
            return null
        }

        val cursor = db
            .query(
                "GeneralTable", arrayOf(
                    "userid", // offset: 0
                    "username", // offset: 1
                    "server", // offset: 2
                    "organizationid", // offset: 3
                    "organizationname", // offset: 4
                    "lastloginname" // offset: 5
                ), null, null, null, null, null
            )

        if (!cursor.moveToFirst()) {
            try {
                cursor.close()
            } catch (e: Exception) {
            }

            return null
        }

        val compatData = CompatData()
        try {
            compatData.generation = Generation.PRE_2016_LEGACY
            compatData.userId = cursor.getInt(0)
            compatData.userName = cursor.getString(1)
            val serverName = cursor.getString(2)
            // Server name is the first label of the stored host
            compatData.serverName = serverName.split("\\.".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()[0]
            // Reconstruct the server URI from the stored host
            compatData.serverUri = Uri.Builder()
                .scheme("https")
                .encodedAuthority(serverName)
                .build()
                .toString()
            compatData.orgId = cursor.getInt(3)
            compatData.orgName = cursor.getString(4)
            compatData.fullName = cursor.getString(5)
        } finally {
            try {
                cursor.close()
            } catch (e: Exception) {
            }

        }

        return compatData
    }

    private fun restoreSecondGeneration(context: Context): CompatData? {
        val compatData = CompatData()
        try {
            val jsonData = PreferenceStore
                .getString(context, SELECTED_REGION_KEY, "")

            val selectedRegionParser = JsonParser2(jsonData)
            val fixedServerUrl = Applanga.getString(
                context,
                R.string.fixed_server_url
            )
            val fixedRegionName = Applanga.getString(
                context,
                R.string.fixed_region_name
            )

            if (fixedServerUrl!!.isEmpty()) {
                // Selectable from list
                compatData.serverName =
                    selectedRegionParser.getRawString(NAME_KEY, "")
                compatData.serverUri = selectedRegionParser.getRawString(URL_KEY, "")
            } else {
                // Fixed server
                compatData.serverName = fixedRegionName
                compatData.serverUri = fixedServerUrl
            }

            // Ensure that server URL starts with HTTPS
            val serverUrl = compatData.serverUri
            if (serverUrl != null &&
                !serverUrl.startsWith("https://")
            ) {
                compatData.serverUri = Uri.Builder()
                    .scheme("https")
                    .encodedAuthority(compatData.serverUri)
                    .build()
                    .toString()
            }

            val configurationStore = ConfigurationStore.getInstance()
            val userDetails = configurationStore
                .userDetails
            if (userDetails.isValid) { // Check if datamodel is valid
                compatData.generation = Generation.PRE_AUG_2016
                compatData.fullName = userDetails.firstName + " " + userDetails.lastName
                compatData.orgId = userDetails.orgId.toInt()
                compatData.orgName = userDetails.organizationName
                compatData.userId = userDetails.userId.toInt()
                compatData.userName = userDetails.userName
                compatData.securityToken = userDetails.token
            }
        } catch (e: Exception) {
        }

        return compatData
    }
}
