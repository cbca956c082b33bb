package com.zoho.livechat.android.ui.activities

import android.app.Application
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import com.zoho.livechat.android.R

/** The live chat's camera permission alert. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseActivityTest {

    /** After the camera permission is denied, the alert says so. */
    @Test
    fun cameraPermissionAlertExplainsTheDenial() {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        activity.showCameraPermissionAlert(true)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(activity.getString(R.string.mobilisten_permission_camera_denied), message.text.toString())
    }
}
