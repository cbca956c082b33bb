package start

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers.MultiSelectFragmentDialog
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers.SingleSelectFragmentDialog
import com.calvelia.nfresponder.apis.features.reporter.ui.ReporterFormFragment
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.lifecycle.sequences.SequenceType
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import com.google.android.material.chip.ChipGroup
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * From the app's start, the hydrant form's choice rows, each chosen by finger: Access (radio), Flow (dropdown) and
 * Faults (multi-select) show their clear control in words, drawn on the window, and a finger on it clears the choice,
 * the control then drawn disabled. What each field shows reads over its success and fail looks.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FormClearControlsTest {

    @Test
    fun choiceRowsClearInWords() = ResponderStandIn().use { standIn ->
        val main = signInToMain(standIn)
        // The app's setup, run by its services as the system runs them, loads the places the reporter offers.
        waitFor("the app's setup", 120) {
            startServices(main.application)
            !LifeCycleShell.getShell().isNotCompleted(SequenceType.SETUP)
        }
        val reporter = ReporterUpdatesPolicyTest().openForm(main, main.application, 23)
        var rows: RecyclerView? = null
        waitFor("the hydrant form's fields", 60) {
            rows = reporter.childFragmentManager.fragments.filterIsInstance<ReporterFormFragment>().firstOrNull()?.view
                ?.findViewById<RecyclerView>(R.id.dynamicRecordsRecyclerView)?.takeIf { it.adapter?.itemCount == 13 }
            rows != null
        }
        val row = { i: Int ->
            rows!!.scrollToPosition(i)
            waitFor("field $i laid out", 10) { rows!!.findViewHolderForAdapterPosition(i) != null }
            rows!!.findViewHolderForAdapterPosition(i)!!.itemView
        }
        val fingerOn = { view: View ->
            view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
            tap(main, view)
        }
        val pick = { option: String ->
            var list: ListView? = null
            waitFor("the list of choices", 30) {
                list = (fragmentOn<SingleSelectFragmentDialog>(main) ?: fragmentOn<MultiSelectFragmentDialog>(main))
                    ?.view?.findViewById<ListView>(R.id.dynamicFieldListView)?.takeIf { it.childCount > 1 }
                list != null
            }
            fingerOn(descendants(list!!).first { it is TextView && it.text.toString() == option })
        }

        // Not yet filled: the position, timestamp, photo and tag boxes show their icon and caption.
        for (i in listOf(6, 8, 12)) assertIconAndCaptionRead(main, row(i))
        for (id in listOf(R.id.dynamicFieldCamera, R.id.dynamicFieldGallery)) assertIconAndCaptionRead(main, row(11).findViewById(id))

        fingerOn(descendants(row(3)).first { it is RadioButton && it.text.toString() == "Open" })
        fingerOn(row(4).findViewById(R.id.dynamicFieldLinearLayout))
        pick("Blocked")
        waitFor("the chosen flow", 30) { fragmentOn<SingleSelectFragmentDialog>(main) == null }
        // Opened again, the list marks the chosen flow.
        fingerOn(row(4).findViewById(R.id.dynamicFieldLinearLayout))
        var marked: View? = null
        waitFor("the chosen flow in the list", 30) {
            val list = fragmentOn<SingleSelectFragmentDialog>(main)?.view?.findViewById<ListView>(R.id.dynamicFieldListView)
            marked = list?.let { l -> (0 until l.childCount).map(l::getChildAt) }
                ?.firstOrNull { it.findViewById<TextView>(R.id.dynamicFieldSpinnerTextViewItem).text.toString() == "Blocked" }
            marked != null
        }
        assertEquals("the chosen flow marked", View.VISIBLE, marked!!.findViewById<View>(R.id.dynamicFieldDropItemStatusImageView).visibility)
        fingerOn(fragmentOn<SingleSelectFragmentDialog>(main)!!.requireView().findViewById(R.id.singleSelectCloseImageView))
        waitFor("the list closed", 30) { fragmentOn<SingleSelectFragmentDialog>(main) == null }
        fingerOn(row(5).findViewById(R.id.chipGroupContainer))
        pick("Blocked")
        fingerOn(fragmentOn<MultiSelectFragmentDialog>(main)!!.requireView().findViewById(R.id.singleSelectCloseImageView))
        waitFor("the chosen faults", 30) { fragmentOn<MultiSelectFragmentDialog>(main) == null }
        // On their success look, the chosen Flow value and fault read.
        val flow = row(4).findViewById<TextView>(R.id.dynamicFieldTextView)
        assertReads(main, "Flow's value ${flow.text}", flow, flow.currentTextColor, row(4).findViewById(R.id.dynamicFieldLinearLayout))
        val fault = row(5).findViewById<ChipGroup>(R.id.chipGroup).getChildAt(0) as TextView
        assertReads(main, "the chosen fault ${fault.text}", fault, fault.currentTextColor, fault)

        val chosen = mapOf<Int, (View) -> Boolean>(
            3 to { it.findViewById<RadioGroup>(R.id.dynamicFieldRadioGroupValue).checkedRadioButtonId != -1 },
            4 to { it.findViewById<TextView>(R.id.dynamicFieldTextView).text.isNotEmpty() },
            5 to { it.findViewById<ChipGroup>(R.id.chipGroup).childCount > 0 },
        )
        for ((i, isChosen) in chosen) {
            val name = row(i).findViewById<TextView>(if (i == 3) R.id.dynamicFieldRadioGroupTitle else R.id.dynamicFieldSpinnerTitle).text
            assertTrue("$name chosen", isChosen(row(i)))
            val clear = row(i).findViewById<TextView>(R.id.dynamicFieldClearTextView)
            clear.requestRectangleOnScreen(Rect(0, 0, clear.width, clear.height), true)
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
            assertEquals("$name's clear control", main.getString(R.string.clearSelection), clear.text.toString())
            val enabled = drawnIn(main, clear)
            assertTrue("$name's clear control drawn (${clear.width}x${clear.height})", clear.isShown && enabled.distinct().size > 1)
            fingerOn(clear)
            waitFor("$name cleared", 10) { !isChosen(row(i)) }
            // Nothing left to clear: the control is disabled and drawn otherwise.
            assertTrue("$name's clear control disabled", !clear.isEnabled)
            assertTrue("$name's disabled clear control looks disabled", drawnIn(main, clear).toSet() != enabled.toSet())
        }

        // The timestamp box stamped by finger, on its success look; the tag box given a code other than the
        // hydrant's by the scanner, on its fail look.
        fingerOn(row(8).findViewById(R.id.dynamicFieldContainer))
        waitFor("the time stamped", 30) { row(8).findViewById<TextView>(R.id.dynamicFieldValueTextView).typeface?.isBold == false }
        assertIconAndCaptionRead(main, row(8))
        fingerOn(row(12).findViewById(R.id.dynamicFieldContainer))
        var scan: Intent? = null
        waitFor("the scanner", 30) {
            scan = generateSequence { shadowOf(main).nextStartedActivityForResult?.intent }.firstOrNull { it.action == Intents.Scan.ACTION }
            scan != null
        }
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "H-99"))
        waitFor("the scan dialog", 30) { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals("H-99", row(12).findViewById<TextView>(R.id.dynamicFieldValueTextView).text.toString())
        assertIconAndCaptionRead(main, row(12))
    }

    private fun assertIconAndCaptionRead(main: MainActivity, box: View) {
        val caption = box.findViewById<TextView>(R.id.dynamicFieldValueTextView)
        val icon = box.findViewById<ImageView>(R.id.dynamicFieldImageView)
        val fill = box.findViewById<View>(R.id.dynamicFieldContainer) ?: box
        assertReads(main, "${caption.text}'s caption", caption, caption.currentTextColor, fill)
        assertReads(main, "${caption.text}'s icon", icon, icon.imageTintList!!.defaultColor, fill)
    }

    /** [view] is drawn on the window with pixels of its own [colour], which stand out (contrast 3:1) from the fill of its [box]. */
    private fun assertReads(main: MainActivity, what: String, view: View, colour: Int, box: View) {
        box.requestRectangleOnScreen(Rect(0, 0, box.width, box.height), true)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val pixels = drawnIn(main, view)
        val fill = drawnIn(main, box).groupBy { it }.maxByOrNull { it.value.size }?.key
        assertTrue("$what shown (${view.width}x${view.height})", view.isShown && pixels.isNotEmpty())
        val drawn = ColorUtils.compositeColors(colour, fill!!)
        val near = { pixel: Int -> listOf(16, 8, 0).all { Math.abs((pixel shr it and 0xff) - (drawn shr it and 0xff)) <= 3 } }
        assertTrue("$what reads: ${Integer.toHexString(drawn)} over ${Integer.toHexString(fill)}", ColorUtils.calculateContrast(drawn, fill) >= 3 && pixels.any(near))
    }
}
