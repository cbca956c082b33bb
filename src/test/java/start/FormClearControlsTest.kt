package start

import android.graphics.Rect
import android.view.View
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers.MultiSelectFragmentDialog
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers.SingleSelectFragmentDialog
import com.calvelia.nfresponder.apis.features.reporter.ui.ReporterFormFragment
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.lifecycle.sequences.SequenceType
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * From the app's start, the hydrant form's choice rows, each chosen by finger: Access (radio), Flow (dropdown) and
 * Faults (multi-select) show their clear control in words, drawn on the window, and a finger on it clears the choice.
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

        fingerOn(descendants(row(3)).first { it is RadioButton && it.text.toString() == "Open" })
        fingerOn(row(4).findViewById(R.id.dynamicFieldLinearLayout))
        pick("Blocked")
        waitFor("the chosen flow", 30) { fragmentOn<SingleSelectFragmentDialog>(main) == null }
        fingerOn(row(5).findViewById(R.id.chipGroupContainer))
        pick("Blocked")
        fingerOn(fragmentOn<MultiSelectFragmentDialog>(main)!!.requireView().findViewById(R.id.singleSelectCloseImageView))
        waitFor("the chosen faults", 30) { fragmentOn<MultiSelectFragmentDialog>(main) == null }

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
            assertTrue("$name's clear control drawn (${clear.width}x${clear.height})", clear.isShown && drawnIn(main, clear).distinct().size > 1)
            fingerOn(clear)
            waitFor("$name cleared", 10) { !isChosen(row(i)) }
        }
    }
}
