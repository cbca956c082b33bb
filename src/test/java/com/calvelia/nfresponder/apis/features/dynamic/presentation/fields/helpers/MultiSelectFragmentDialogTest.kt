package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * A multi-select field whose stored value holds two chosen options keeps both when its list opens; a list shown while
 * its screen is recreated (a configuration change), multi- or single-select, does not stop the screen from coming back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MultiSelectFragmentDialogTest {

    @Test
    fun twoChosenOptionsStayChosen() {
        val record = FieldRecord(
            id = 3406, title = "Faults", value = "Open|Blocked",
            values = listOf(FieldRecord.FieldOption(1, "Open", 1), FieldRecord.FieldOption(2, "Blocked", 2))
        )
        val dialog = MultiSelectFragmentDialog(ApplicationProvider.getApplicationContext(), record, object : MultiSelectFragmentDialog.SelectionListener {
            override fun onSelectionChanged(selectedItems: List<MultiSelectFragmentDialog.Item>) {}
            override fun onDismiss(selectedItems: List<MultiSelectFragmentDialog.Item>) {}
            override fun onConfirm(selectedItems: List<MultiSelectFragmentDialog.Item>) {}
        })
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, dialog).commitNow()
        ShadowLooper.idleMainLooper()
        assertEquals("0|1", record.selectedValues)
        assertEquals("0|1", record.fieldValue.selectedValues)
    }

    @Test
    fun screenRecreatedWhileTheListIsShown() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val record = FieldRecord(id = 3406, title = "Faults", values = listOf(FieldRecord.FieldOption(1, "Open", 1)))
        val dialog = MultiSelectFragmentDialog(controller.get(), record, object : MultiSelectFragmentDialog.SelectionListener {
            override fun onSelectionChanged(selectedItems: List<MultiSelectFragmentDialog.Item>) {}
            override fun onDismiss(selectedItems: List<MultiSelectFragmentDialog.Item>) {}
            override fun onConfirm(selectedItems: List<MultiSelectFragmentDialog.Item>) {}
        })
        // Shown as the field shows it: added over the screen under a back-stack name.
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, dialog, "SingleSelectFragmentDialog")
            .addToBackStack("SingleSelectFragmentDialog").commit()
        ShadowLooper.idleMainLooper()
        controller.recreate()
        ShadowLooper.idleMainLooper()
        assertTrue(controller.get().supportFragmentManager.fragments.none { it is MultiSelectFragmentDialog })
        assertEquals(0, controller.get().supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun screenRecreatedWhileTheSingleSelectListIsShown() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val record = FieldRecord(id = 3407, title = "State", values = listOf(FieldRecord.FieldOption(1, "Open", 1)))
        val dialog = SingleSelectFragmentDialog(controller.get(), record, object : SingleSelectFragmentDialog.SelectionCallback {
            override fun onSelectionChanged() {}
            override fun onCloseRequested() {}
            override fun onDismissed() {}
        })
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, dialog, "SingleSelectFragmentDialog")
            .addToBackStack("SingleSelectFragmentDialog").commit()
        ShadowLooper.idleMainLooper()
        controller.recreate()
        ShadowLooper.idleMainLooper()
        assertTrue(controller.get().supportFragmentManager.fragments.none { it is SingleSelectFragmentDialog })
    }
}
