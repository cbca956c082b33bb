package com.calvelia.nfresponder.apis.model.google_api_client

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.calvelia.nfresponder.apis.ui.permissions.PermissionManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The Google API client, made before the location permission is granted, connects once it is granted, even after
 * one of its two holders has released it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GoogleApiClientManagerTest {

    @Test
    fun aGrantAfterOneOfTwoHoldersReleasedConnects() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A client left by an earlier test in this process is dropped, so this one is made without the permission.
        GoogleApiClientManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        GoogleApiClientManager.getOrCreate(app).acquire().acquire().release()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        PermissionManager.getInstance().onRequestPermissionsResult(1,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val end = System.currentTimeMillis() + 10_000
        while (!GoogleApiClientManager.isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertTrue("the client connects once the location permission is granted", GoogleApiClientManager.isConnected())
    }
}
