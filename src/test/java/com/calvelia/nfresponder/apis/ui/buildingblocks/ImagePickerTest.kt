package com.calvelia.nfresponder.apis.ui.buildingblocks

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.widget.GridView
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.calvelia.nfresponder.apis.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import start.waitFor

/** The picker's grid lists a photo of the app's DCIM folder; tapping it hands that file to the caller, once. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePickerTest {

    @Test
    fun tappedImageReachesTheCaller() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val photo = File(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM), "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picked = ArrayList<File?>()
        val picker = ImagePicker().apply { onDone = { picked += it } }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, picker).commitNow()

        val grid = picker.requireView().findViewById<GridView>(R.id.pickerGrid)
        waitFor("the photo in the grid", 10) { grid.adapter.count >= 2 }
        grid.adapter.getView(1, null, grid).findViewById<ImageView>(R.id.pickerCellImage).performClick()
        activity.supportFragmentManager.beginTransaction().remove(picker).commitNow()

        assertEquals(listOf<File?>(photo), picked)
    }
}
