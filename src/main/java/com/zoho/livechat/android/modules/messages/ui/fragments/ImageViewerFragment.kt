/*
 * Shows a chat's image attachments full screen in a swipeable pager, with a toolbar giving the
 * current image's name, a relative date and time, and share and download actions. Setup asks the
 * activity-scoped view model to load the chat's attachments, and its attachments flow fills the
 * pager and jumps to the image the viewer was opened with. Each page change copies the selected
 * attachment into the fragment's fields, which the menu and permission callbacks then read. A
 * local broadcast receiver registered on resume and unregistered on pause toggles the toolbar and
 * system bars. Lifecycle methods set the cutout mode, bar colors and the chat activity's bottom
 * navigation on entry and restore them on exit.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ImageViewerViewModel
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ThemeUtils
import app.ui.imagepreview.ImagePreviewAdapter
import prefs.AppPrefs
import helpers.AssetDetailsAction
import viewutils.FileSizeFormatter
import helpers.ThemeAttrUtils
import helpers.ToolbarUtils
import images.ImageLoader
import effects.AssetDetailsEffect
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ImageViewerFragment : BaseFragment() {

    /**
     * Obtained through the activity's ViewModelProvider, so it is shared with the activity's other
     * fragments and outlives this fragment's view.
     */
    private lateinit var viewModel: ImageViewerViewModel

    private lateinit var toolbar: Toolbar
    private lateinit var imagePager: ImagePager
    private lateinit var adapter: ImagePreviewAdapter

    /**
     * These fields describe the image now shown: the arguments fill them in setupToolbar, and each
     * page selection overwrites them.
     */
    private var chatId = ""
    private var messageId = ""
    private var fileName = ""
    private var mimeType = ""
    private var displayName: CharSequence = ""
    private var messageTime = 0L
    /**
     * Set by the share action, so the onPause that follows leaves the bottom navigation hidden;
     * onResume clears it.
     */
    private var isSharing = false
    /**
     * The file the storage-permission callback downloads; it is set by the initial jump to the
     * opening image and by page selection.
     */
    private var imageFile: File? = null

    /**
     * Created once in onViewCreated and kept across view recreation by the null check, so onResume
     * registers and onPause unregisters the same instance.
     */
    private var toolbarReceiver: BroadcastReceiver? = null

    /**
     * Runs at the end of onDestroyView, after the window has been restored; by default it does
     * nothing.
     */
    private var onDestroyViewCallback: () -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_image_viewer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(ImageViewerViewModel::class.java)

        // Lets content extend into the display cutout on short edges; onDestroy puts the default
        // mode back.
        activity?.window?.let { window ->
            window.attributes = window.attributes?.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        if (toolbarReceiver == null) {
            toolbarReceiver = createToolbarReceiver()
        }
        imagePager = view.findViewById(R.id.siq_imagepager)
        imagePager.setBackgroundColor(Color.BLACK)
        activity?.let {
            (activity as? ChatActivity)?.setBottomNavigationVisibility(View.GONE)
        }
        toolbar = view.findViewById(R.id.siq_chatimagesview_toolbar)
        // The cast requires the toolbar's parent to be a ConstraintLayout; the status-bar-height
        // top margin keeps the toolbar below the status bar while content is drawn behind the
        // bars.
        val layoutParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.topMargin = AppPrefs.getStatusBarHeight()
        toolbar.layoutParams = layoutParams
        // Posted to the toolbar's queue, so argument parsing, loading and the attachments
        // collector in setupToolbar run after onViewCreated returns.
        toolbar.post { setupToolbar() }
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.window?.run {
            attributes = attributes?.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
        }
    }

    /**
     * Undoes the full-screen look: shows the system bars, stops drawing behind them, sets the
     * status bar to the theme's colorPrimaryDark and the navigation bar to black, then runs the
     * host's callback.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        AssetDetailsAction.setSystemBarsVisible(activity, true)
        AssetDetailsAction.setDrawBehindSystemBars(activity, false)
        activity?.window?.statusBarColor =
            ThemeUtils.getThemeColor(requireContext(), R.attr.colorPrimaryDark)
        activity?.window?.navigationBarColor = Color.BLACK
        onDestroyViewCallback()
    }

    override fun onResume() {
        super.onResume()
        if (activity != null) {
            // Window changes and the receiver registration are deferred to the toolbar's message
            // queue instead of running inside onResume itself.
            toolbar.post {
                AssetDetailsAction.setDrawBehindSystemBars(activity, true)
                applyWindowColors()
                (activity as? ChatActivity)?.setBottomNavigationVisibility(View.GONE)
                if (!isSharing) {
                    LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                        toolbarReceiver!!,
                        IntentFilter("201"),
                    )
                }
            }
        }
        // Clears the flag set by the share action once the fragment is in front again.
        isSharing = false
    }

    override fun onPause() {
        super.onPause()
        if (activity != null) {
            // Pairs with the registration in onResume, so tap toggles are only handled between
            // resume and pause.
            LocalBroadcastManager.getInstance(requireActivity())
                .unregisterReceiver(toolbarReceiver!!)
            // A pause caused by sharing leaves the bottom navigation hidden; any other pause shows
            // it again for the chat screen.
            if (!isSharing) {
                (activity as? ChatActivity)?.setBottomNavigationVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Lets the host run work when this fragment's view is destroyed; only the last callback set is
     * kept.
     */
    fun setOnDestroyViewCallback(callback: () -> Unit) {
        onDestroyViewCallback = callback
    }

    private fun setupToolbar() {
        activity?.window?.let { window ->
            window.attributes = window.attributes?.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // Tinting is skipped when the fragment has no context, since requireContext would throw.
        if (context != null) {
            toolbar.navigationIcon?.run {
                val iconColor = ThemeUtils.getThemeColor(
                    requireContext(),
                    R.attr.siq_image_viewer_toolbar_icon_color,
                )
                colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
            }
        }
        toolbar.setNavigationOnClickListener(::onToolbarNavigationClick)
        toolbar.inflateMenu(R.menu.siq_menu_chat_imagepreview)
        // Only acts when the inflated menu produced an overflow icon; a themed drawable replaces
        // it when one resolves, and whichever icon remains is tinted with the themed overflow
        // color.
        if (toolbar.overflowIcon != null) {
            val drawableId =
                ThemeAttrUtils.getThemeResourceId(
                    toolbar.context,
                    R.attr.siq_image_viewer_toolbar_overflow_icon,
                )
            val overflowIcon = ResourcesCompat.getDrawable(
                resources,
                drawableId,
                toolbar.context.theme,
            )
            if (overflowIcon != null) {
                toolbar.overflowIcon = overflowIcon
            }
            toolbar.overflowIcon?.run {
                val iconColor = ThemeAttrUtils.getThemeColor(
                    toolbar.context,
                    R.attr.siq_image_viewer_toolbar_overflow_icon_color,
                )
                colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
            }
        }
        toolbar.setOnMenuItemClickListener(::onToolbarMenuItemClick)
        arguments?.run {
            // A missing string argument becomes an empty string, and a missing "time" becomes 0L,
            // getLong's default.
            chatId = getString("chat_id") ?: ""
            messageId = getString("message_id") ?: ""
            displayName = getString("display_name")
                .let { AssetDetailsEffect.getInstance().decode(it) }
            fileName = getString("file_name") ?: ""
            messageTime = getLong("time")
            // Takes everything after the first dot: "photo.final.jpg" gives "final.jpg", and a
            // name with no dot gives the whole name because indexOf returns -1; an unknown
            // extension leaves mimeType empty.
            val extension = fileName.substring(fileName.indexOf(".") + 1)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""
        }
        // Starts loading the chat's attachments; the collector below receives them through
        // viewModel.attachments.
        viewModel.loadAttachments(chatId)

        // The pager starts with an empty list and is refilled on each emission.
        adapter = ImagePreviewAdapter(requireActivity(), emptyList())
        imagePager.adapter = adapter

        // Bound to the view lifecycle, so collection ends with the view; collectLatest drops
        // handling of an older list when a newer one arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.attachments.collectLatest { attachments ->
                adapter.setItems(attachments)
                adapter.notifyDataSetChanged()
                // Jump to the image the viewer was opened with
                for (index in attachments.indices) {
                    val attachment = attachments[index]
                    // If no attachment's imageid equals messageId, the pager keeps its current
                    // item and imageFile keeps its previous value; false turns off the scroll
                    // animation.
                    if (attachment.imageid == messageId) {
                        imageFile = attachment.file
                        imagePager.setCurrentItem(index, false)
                        break
                    }
                }
            }
        }

        // Title and subtitle come from the arguments until a page is selected; the subtitle joins
        // the relative day label and the formatted time with a comma.
        toolbar.title = displayName
        ToolbarUtils.setSubtitle(
            toolbar,
            "${getRelativeDateLabel(messageTime)}, ${FileSizeFormatter.formatTime(messageTime)}",
        )

        imagePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {}

            override fun onPageSelected(position: Int) {
                // Reads the flow's current value, not the adapter, and copies the attachment into
                // the fields the menu and permission handlers use.
                val attachments = viewModel.attachments.value
                if (position <= attachments.size) {
                    val attachment = attachments[position]
                    messageId = attachment.imageid
                    fileName = attachment.fileName ?: ""
                    messageTime = attachment.date
                    mimeType = attachment.mimeType ?: ""
                    imageFile = attachment.file
                    toolbar.title = attachment.displayName
                    ToolbarUtils.setSubtitle(
                        toolbar,
                        "${getRelativeDateLabel(messageTime)}, ${FileSizeFormatter.formatTime(
                            messageTime,
                        )}",
                    )
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    private fun onToolbarNavigationClick(view: View) {
        onBackPressed()
    }

    /**
     * Picks the file from the pager's current item but the name from the last selected state;
     * every path returns false, so the click is never reported as consumed.
     */
    private fun onToolbarMenuItemClick(item: MenuItem): Boolean {
        val attachments = viewModel.attachments.value
        if (attachments.isEmpty()) return false
        val file = attachments[imagePager.currentItem].file
        var fileExt = fileName
        // For "photo.jpg" the share extension is ".jpg", dot kept; a name without a dot is passed
        // whole.
        if (fileName.contains(".")) fileExt = fileName.substring(fileName.indexOf("."))
        when (item.itemId) {
            R.id.share_image -> {
                ImageLoader.share(requireContext(), fileExt, null, file)
                isSharing = true
            }

            R.id.download_image -> {
                ImageLoader.download(requireContext(), null, fileName, file)
            }
        }
        return false
    }

    // Shows or hides the toolbar and system bars when the viewer is tapped
    private fun createToolbarReceiver() = object : BroadcastReceiver() {
        // Decides from the toolbar's own visibility; INVISIBLE keeps its layout space, so the
        // image does not shift when the toolbar hides.
        override fun onReceive(context: Context, intent: Intent) {
            val visibility: Int
            if (toolbar.visibility == View.VISIBLE) {
                AssetDetailsAction.setSystemBarsVisible(activity, false)
                visibility = View.INVISIBLE
            } else {
                AssetDetailsAction.setSystemBarsVisible(activity, true)
                applyWindowColors()
                visibility = View.VISIBLE
            }
            toolbar.visibility = visibility
            // Below API 30 the status-bar top margin is set to 0 on the first toggle, and nothing
            // shown here sets it back.
            if (Build.VERSION.SDK_INT < 30) {
                val topMargin = (toolbar.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin
                    ?: 0
                if (topMargin != 0) {
                    val layoutParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
                    layoutParams.topMargin = 0
                    toolbar.layoutParams = layoutParams
                }
            }
        }
    }

    /**
     * Registered in a property initializer, during construction, as the Activity Result API
     * requires registration before the fragment is created.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ::onStoragePermissionResult,
    )

    /**
     * On grant, downloads imageFile under fileName, both from the selected page; on denial, shows
     * a toast.
     */
    private fun onStoragePermissionResult(granted: Boolean) {
        if (granted) {
            ImageLoader.download(requireContext(), null, fileName, imageFile)
        } else {
            MobilistenUtil.showToast(R.string.livechat_permission_storagedenied)
        }
    }

    /**
     * Used on resume and whenever the receiver shows the bars again: gradient status bar color and
     * a transparent navigation bar over the image.
     */
    private fun applyWindowColors() {
        activity?.window?.statusBarColor =
            ResourcesCompat.getColor(resources, R.color.gradienteffect, context?.theme)
        activity?.window?.navigationBarColor = Color.TRANSPARENT
    }

    /**
     * Each "yyyy" format call is made only to set the formatter's calendar, which is then read for
     * the year; the same year as now uses "MMM dd", any other year adds a two-digit year.
     */
    private fun formatDate(time: Long): String {
        val dateFormat = SimpleDateFormat("yyyy", Locale.getDefault())
        dateFormat.format(System.currentTimeMillis())
        val currentYear = dateFormat.calendar.get(Calendar.YEAR)
        dateFormat.format(time)
        val messageYear = dateFormat.calendar.get(Calendar.YEAR)
        val format = if (currentYear == messageYear) "MMM dd" else "MMM dd, yy"
        return SimpleDateFormat(format, Locale.getDefault()).format(time)
    }

    /**
     * Changes and returns the same calendar, moving it to midnight in the default time zone.
     */
    private fun resetToStartOfDay(calendar: Calendar) = calendar.apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /**
     * Yesterday is found by subtracting a day before resetting, and Calendar.add handles month and
     * year boundaries. The comparisons are strict, so a time exactly at today's midnight is
     * labelled yesterday and one exactly at yesterday's midnight gets a formatted date.
     */
    fun getRelativeDateLabel(messageTime: Long): String {
        val todayStart = resetToStartOfDay(Calendar.getInstance())
        val yesterdayStart =
            resetToStartOfDay(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) })
        return when {
            messageTime > todayStart.timeInMillis -> resources.getString(R.string.livechat_day_today)
            messageTime > yesterdayStart.timeInMillis -> resources.getString(R.string.livechat_day_yesterday)
            else -> formatDate(messageTime)
        }
    }

    /**
     * Pops the back stack at once; returns false when there is no activity or nothing was popped.
     * The toolbar's navigation icon calls this too.
     */
    override fun onBackPressed(): Boolean =
        activity?.supportFragmentManager?.popBackStackImmediate() ?: false
}
