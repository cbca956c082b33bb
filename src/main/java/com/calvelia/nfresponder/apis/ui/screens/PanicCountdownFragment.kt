/*
 * Runs a full-screen SOS countdown. A coroutine polls the panic model's deadline every 10 ms,
 * updating a seconds label and a progress bar. When the deadline passes, it asks the shared
 * SosViewModel to schedule an SOS query. onResume starts the polling and adds a broadcast
 * receiver, a model event listener and a network listener, and onPause removes all four. The
 * receiver turns the query's success or failure broadcast into a model call. In NORMAL mode a
 * cancel button aborts the panic, while BRACE mode hides it.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.secure.storage.PrefsStore
import app.time2.TimeUtil
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoController

import com.calvelia.nfresponder.apis.features.sos.presentation.SosViewModel
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.utils.connectivity.NetworkConnectivityManager
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import util2.StringResolver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * The mode comes from arguments written by withMode, so withMode must be called before the view is
 * created.
 */
class PanicCountdownFragment : CustomArgsFragment() {

  companion object {}

  /**
   * One receiver instance is kept so that the object unregistered in onPause is the same one
   * registered in onResume.
   */
  private val sosResultReceiver = SosResultReceiver()
  private val commEventHandler = ModelCommEventHandler()

  /**
   * Holds the polling job while it runs; stopRefreshTimer sets it to null, which the loop reads as
   * its signal to exit.
   */
  private var refreshJob: Job? = null
  private var panicModel: PanicModel? = null

  /**
   * Holds the time left when resetCountdown ran and is the divisor for the progress fraction; it
   * stays -1 until then.
   */
  private var totalDuration: Long = -1

  private val viewModel: SosViewModel by activityViewModel()
  private lateinit var holder: ViewHolder
  private lateinit var networkConnectivityManager: NetworkConnectivityManager

  /**
   * Shows or hides the no-connectivity banner, always switching to the main dispatcher before
   * touching the view.
   */
  private val networkListener = object : NetworkConnectivityManager.NetworkListener {

    override fun networkDown() {
      lifecycleScope.launch(Dispatchers.Main) {
        holder.noConnectivityLayout.visibility = View.VISIBLE
      }
    }

    override fun networkUp() {
      lifecycleScope.launch(Dispatchers.Main) {
        holder.noConnectivityLayout.visibility = View.GONE
      }
    }
  }

  enum class Mode {
    NORMAL,
    BRACE   // the countdown cannot be cancelled in this mode
  }

  private var mode: Mode = Mode.NORMAL

  /**
   * Fades from transparent to opaque over one second and restarts forever; it makes the "sending"
   * line blink.
   */
  private fun createBlinkAnimation(): AlphaAnimation {
    val anim = AlphaAnimation(0.0f, 1.0f)
    anim.interpolator = LinearInterpolator()
    anim.duration = 1000
    anim.repeatCount = Animation.INFINITE
    anim.repeatMode = Animation.RESTART
    return anim
  }

  override fun back(): Boolean {
    return true
  }

  /**
   * Stores the mode's ordinal under "Mode", creating the arguments bundle if none exists, and
   * returns this for chaining.
   */
  fun withMode(mode: Mode): PanicCountdownFragment {
    arguments = arguments ?: Bundle()
    arguments?.putInt("Mode", mode.ordinal)
    return this
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

    // With no arguments or no "Mode" key, the mode falls back to NORMAL.
    mode = Mode.values()[arguments?.getInt("Mode", Mode.NORMAL.ordinal) ?: Mode.NORMAL.ordinal]

    val layout = inflater.inflate(R.layout.panic_countdown_layout, container, false)

    panicModel = PanicModel.getOrCreate(activity)

    networkConnectivityManager = NetworkConnectivityManager.getInstance(requireContext())

    holder = ViewHolder(layout)

    // The bar starts full and drains as updateCountdown lowers it.
    holder.progressBar.progress = 100

    val panicStatusBarCover = layout.findViewById<View>(R.id.panicStatusBarCover)

    // the cover takes the height of the top window inset
    ViewCompat.setOnApplyWindowInsetsListener(panicStatusBarCover!!) { view, insets ->
      val insetHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
      // The cover's height is set to the status-bar top inset so that it fills the area behind the
      // status bar.
      val params = view.layoutParams as ViewGroup.LayoutParams
      params.height = insetHeight
      view.layoutParams = params
      insets
    }
    // Requests a fresh inset pass so the listener also runs when insets were already dispatched
    // before it was attached.
    ViewCompat.requestApplyInsets(panicStatusBarCover!!)

    val cancelButton = holder.cancelButton

    // BRACE hides the button, so the countdown can then only finish by sending the SOS.
    if (mode != Mode.BRACE) {
      cancelButton.visibility = View.VISIBLE
      cancelButton.setOnClickListener { onCancelClicked(it) }
    } else {
      cancelButton.visibility = View.GONE
    }

    // initialize no-connectivity layout
    holder.noConnectivityTitle.text = StringResolver.getString(this, R.string.warning)
    holder.noConnectivityBody.text = StringResolver.getString(this, R.string.sosNoConnectivity)
    // This sets only the starting state; after onResume, networkListener keeps the banner current.
    holder.noConnectivityLayout.visibility = if (networkConnectivityManager.hasAvailableNetwork()) View.GONE else View.VISIBLE

    // Sets totalDuration here so that it is ready before onResume's first updateCountdown uses it
    // as a divisor.
    resetCountdown()

    return layout
  }

  override fun onPause() {
    super.onPause()
    unregisterSosReceiver()
    stopRefreshTimer()
    panicModel?.removeCommunicationListener(commEventHandler)
    networkConnectivityManager.removeListener(networkListener)
  }

  override fun onResume() {
    super.onResume()
    registerSosReceiver()
    startRefreshTimer()
    // Draws the current values at once instead of waiting for the first tick.
    updateCountdown()
    panicModel?.addCommunicationListener(commEventHandler)
    networkConnectivityManager.addListener(networkListener)
  }

  private fun onCancelClicked(view: View) {
    dismissCountdown(view.context)
  }

  /**
   * A failure while stopping video is swallowed so the "CountdownDismissed" event still reaches
   * the listener.
   */
  private fun dismissCountdown(context: Context) {
    panicModel?.abortPanic()
    try {
      VideoController().stopVideo(context)
    } catch (ex: Exception) {
      //intentionally ignored
    }
    callInteractionListener("CountdownDismissed", null)
  }

  private fun resetCountdown() {
    panicModel?.startCountdownIfBracing()
    panicModel?.getCountdownDeadline()
    // For example, a deadline 10 s away gives a totalDuration of about 10000.
    totalDuration = TimeUtil.remainingUntil(getRemainingMillis())
  }

  private fun startRefreshTimer() {

    // Returns early when a loop is already active, so a repeated onResume never starts a second
    // poller.
    refreshJob?.takeIf { it.isActive }?.let {
      return
    }

    refreshJob = launchOnMain {

      delay(10)
      do {

        val startTime = panicModel?.getCountdownDeadline() ?: -1L

        if (TimeUtil.isFuture(startTime)) {
          updateCountdown()
        } else {
          // Once the deadline has passed, the SOS is sent a single time; stopRefreshTimer then
          // sets refreshJob to null and the check below breaks the loop.
          sendSos()
          stopRefreshTimer()
        }

        if (refreshJob == null)
          break

        delay(10)
      } while (true)
    }
  }

  private fun stopRefreshTimer() {
    refreshJob?.cancel()
    refreshJob = null
  }

  private fun registerSosReceiver() {
    val filter = IntentFilter().also {
      it.addAction("success_query_sos_result")
      it.addAction("failure_query_sos_result")
    }
    // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to the receiver.
    ContextCompat.registerReceiver(requireContext(), sosResultReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
  }

  private fun unregisterSosReceiver() {
    requireActivity().unregisterReceiver(sosResultReceiver)
  }

  private fun sendSos() {
    // The incident id is a random value from 1 to 99999, seeded with the current time.
    val incidentId = Random(TimeUtil.systemNowMillis()).nextInt(1, 100000)
    ConfigurationStore.instance.userDetails.activeMissions.first().incidentId
    // With no stored origin id, the device id is an empty string.
    val deviceId = PrefsStore(requireContext()).getString("last_origin_id_key", "") ?: ""
    viewModel.scheduleQuery(incidentId, deviceId)
  }

  private fun updateCountdown() {

    lifecycleScope.launch(Dispatchers.Main) {

      view?.also { view ->
        val remainingMillis = TimeUtil.remainingUntil(getRemainingMillis())
        // For example, 2400 ms left rounds to 2 seconds, and with totalDuration 10000 the bar
        // shows 24. Negative values are clamped to 0.
        val seconds = (remainingMillis.coerceAtLeast(0).toFloat() / 1000F).roundToInt()
        val progress = (remainingMillis.coerceAtLeast(0).toFloat() / totalDuration).coerceAtLeast(0F)

        holder.leftTimeText.text = seconds.toString()
        holder.progressBar.progress = (progress * 100.0).toInt()

        val countdownSosText1 = view.findViewById<TextView>(R.id.countdownSosText1)
        val countdownSosText2 = view.findViewById<TextView>(R.id.countdownSosText2)

        // More than one second past the deadline, the count shows "--" and the first line blinks
        // the sending text; otherwise it reads "activating" and any blink is cleared.
        if (TimeUtil.elapsedSince(getRemainingMillis()) > 1000) {
          holder.leftTimeText.text = "--"
          countdownSosText2.visibility = View.INVISIBLE
          countdownSosText1.text = com.applanga.android.Applanga.getString(this@PanicCountdownFragment, R.string.sendingSos)
          countdownSosText1.startAnimation(createBlinkAnimation())
        } else {
          countdownSosText2.visibility = View.VISIBLE
          countdownSosText1.text = com.applanga.android.Applanga.getString(this@PanicCountdownFragment, R.string.activating)
          countdownSosText1.animation?.cancel()
          countdownSosText1.animation = null
        }
      }
    }
  }

  /**
   * Despite its name, this returns the model's deadline timestamp, or -1 when there is no model;
   * the callers turn it into remaining or elapsed time.
   */
  private fun getRemainingMillis() = panicModel?.getCountdownDeadline() ?: -1L

  /**
   * A nested, non-inner class, so it reaches the model only through getOrCreate with the context
   * it receives.
   */
  class SosResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
      intent?.action?.let {
        when (it) {
          "failure_query_sos_result" -> {
            PanicModel.getOrCreate(context)?.cancelSos()
          }
          "success_query_sos_result" -> {
            // The SOS id from the success broadcast, or -1 when the extra is missing, is passed on
            // to startPanic.
            val cancelId = intent.getLongExtra("sos_id_result", -1)
            PanicModel.getOrCreate(context)?.startPanic(context!!, cancelId, true)
          }
        }
      }
    }
  }

  /**
   * An inner class so it can use the fragment's view and lifecycleScope. It handles only
   * "TempFailure" and ignores all other codes.
   */
  inner class ModelCommEventHandler : PanicModel.EventListener {

    override fun onEvent(eventCode: String) {
      when (eventCode) {
        "TempFailure" -> updateUpperLine()
      }
    }

    private fun updateUpperLine() {
      lifecycleScope.launch(Dispatchers.Main) {
        // While polling still runs, the next updateCountdown overwrites this text.
        view?.findViewById<TextView>(R.id.countdownSosText1)?.let {
          it.text = com.applanga.android.Applanga.getString(this@PanicCountdownFragment, R.string.retryingSos)
        }
      }
    }
  }

  /**
   * Looks up each view once so that the 10 ms updates avoid repeated searches.
   */
  private class ViewHolder(layout: View) {
    val leftTimeText: TextView = layout.findViewById(R.id.panicCountdownLeftTime)
    val progressBar: ProgressBar = layout.findViewById(R.id.panicCountdownProgress)
    val cancelButton: Button = layout.findViewById(R.id.panicCountdownCancelButton)
    val noConnectivityLayout: View = layout.findViewById(R.id.sosNoConnectivityLayout)
    val noConnectivityTitle: TextView = layout.findViewById(R.id.sosNoConnectivityTitleTextView)
    val noConnectivityBody: TextView = layout.findViewById(R.id.sosNoConnectivityBodyTextView)
  }
}
