/*
 * Shows a fragment with a seek bar whose positions stand for snooze lengths, and hands the chosen
 * length to a suspend callback. The companion show() packs the tick labels, readout labels and
 * minute values into the arguments and adds the fragment under the tag "Dialogue", and the caller
 * then sets the callback through setExtensionListener. When the view is built, setupViews reads
 * those arguments back, sizes the seek bar to the tick labels and wires up the readout, the scale
 * overlay and the buttons. OK converts the selected minutes to milliseconds and removes the
 * fragment only if the callback returns true, while Cancel and back remove it directly.
 */
package com.calvelia.nfresponder.apis.ui.buildingblocks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import app.ui.TickLabelsOverlay

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain

class CountdownSnoozeDialogue : CustomArgsFragment() {
    /**
     * These defaults are used only when the arguments lack the matching key, and realLabels starts
     * as the same array object as tickLabels.
     */
    private var tickLabels: Array<String> = arrayOf("One","Two", "6h", "", "Five")
    private var realLabels: Array<String> = tickLabels
    private var values: LongArray = LongArray(0)
    /**
     * The default accepts any length, so OK then just closes the fragment.
     */
    private var extensionListener: suspend (Long) -> Boolean = { true }

    /**
     * Does nothing when the fragment is not attached, because fragmentManager is then null and the
     * safe calls stop the chain.
     */
    private fun removeSelf() = fragmentManager?.beginTransaction()?.remove(this)?.commit()

    private fun setupViews(v: View) {
        tickLabels = arguments?.getStringArray("TickLabels") ?: tickLabels
        realLabels = arguments?.getStringArray("RealLabels") ?: realLabels
        values = arguments?.getLongArray("VALUES") ?: longArrayOf()
        val tickIV = v.findViewById<View>(R.id.countdown_snooze_scale) as ImageView
        val sb = v.findViewById<View>(R.id.countdown_snooze_seekbar) as SeekBar
        val readout = v.findViewById<View>(R.id.countdown_snooze_readout) as TextView
        // The first readout comes from tickLabels at the current progress, while later changes
        // show realLabels through ReadoutSeekListener.
        readout.text = tickLabels[sb.progress]
        // Progress runs over label indexes, so five labels give max 4 and positions 0 to 4; values
        // is read at the same index, so it needs an entry for each tick.
        sb.max = tickLabels.size-1
        sb.setOnSeekBarChangeListener(ReadoutSeekListener(realLabels,readout))
        tickIV.addOnLayoutChangeListener(TickLabelsOverlay(tickIV, sb, tickLabels))
        v.findViewById<View>(R.id.countdown_snooze_ok).setOnClickListener(OnOkay())
        v.findViewById<View>(R.id.countdown_snooze_cancel).setOnClickListener(CancelClickListener())
    }

    fun setExtensionListener(listener: suspend (Long)-> Boolean):CountdownSnoozeDialogue {
        extensionListener = listener
        return this
    }

    override fun back():Boolean {
        removeSelf()
        return super.back()
    }

    private inner class CancelClickListener: View.OnClickListener{
        override fun onClick(v: View) {
            removeSelf()
        }
    }

    /**
     * Not an inner class, so it holds only the labels and view it is given; boxLabels needs an
     * entry at every seek bar position.
     */
    private class ReadoutSeekListener(
        private val boxLabels:Array<String>,
        private val readoutView:TextView
    ):SeekBar.OnSeekBarChangeListener{

        override fun onProgressChanged(
            seekBar: SeekBar,
            progress: Int,
            fromUser: Boolean
        ) {
            readoutView.text = boxLabels[progress]
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    inner class OnOkay : View.OnClickListener {
        override fun onClick(v: View) {
            launchOnMain {
                // The view may be gone by the time the coroutine runs, and the click then does
                // nothing.
                val dialogueView = view ?: return@launchOnMain
                val sb = dialogueView.findViewById<SeekBar?>(R.id.countdown_snooze_seekbar) ?: return@launchOnMain
                // selected value is in minutes, the listener gets milliseconds
                val delay = values[sb.progress]*60000L
                // For a value of 30 the listener gets 1,800,000, and a false result leaves the
                // fragment open for another choice.
                if (extensionListener(delay)) removeSelf()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View =
            inflater.inflate(R.layout.countdown_snooze_layout, container, false)
        setupViews(v)
        return v
    }

    companion object {
        fun show(activity: FragmentActivity, parentViewId: Int,rulerValues:Array<String>,realValues:Array<String>,lengths:LongArray): CountdownSnoozeDialogue {
            val fm = activity.supportFragmentManager
            // Any fragment already under this tag is removed in the same transaction that adds the
            // new one, so repeated calls do not stack dialogues under that tag.
            val f: Fragment? = fm.findFragmentByTag("Dialogue")
            val tx = fm.beginTransaction()
            f?.let { tx.remove(it) }
            return CountdownSnoozeDialogue().also {
                it.arguments =  Bundle().also {b->
                    b.putStringArray("TickLabels", rulerValues)
                    b.putStringArray("RealLabels", realValues)
                    b.putLongArray("VALUES", lengths)
                }
                tx.add(parentViewId, it, "Dialogue").commit()
            }
        }
    }

}
