/*
 * Supplies ViewPager pages that each show one attachment image in a zoomable view. instantiateItem
 * inflates a page, loads the attachment's file into it, adds it to the container and returns that
 * page view as its key. isViewFromObject and destroyItem rely on that key being the view itself.
 * setItems replaces the list that getCount and instantiateItem read.
 */
package app.ui.imagepreview

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import app.livechat.AttachmentInfo
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import imaging.ImageLoader

internal class ImagePreviewAdapter(
    private val activity: Activity,
    imagesItemList: List<AttachmentInfo>
) : PagerAdapter() {
    private var layoutInflater: LayoutInflater? = null
    private var items = imagesItemList

    fun setItems(messagesList: List<AttachmentInfo>) {
        items = messagesList
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // The key is the layout view returned by instantiateItem, so this detaches that page.
        container.removeView(item as LinearLayout?)
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        layoutInflater =
            activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val mainView = layoutInflater?.inflate(R.layout.siq_chat_image_preview, container, false)
        val imageview = mainView?.findViewById<ZoomableImageView>(R.id.imageview_viewpager)
        // MATRIX scale type leaves the zoomable view to apply its own transform, and resetZoom
        // starts each newly built page unzoomed.
        imageview?.scaleType = ImageView.ScaleType.MATRIX
        imageview?.resetZoom()
        val item = items[position]
        if (imageview != null) {
            ImageLoader.load(imageview, item.file)
        }
        container.addView(mainView)
        return mainView!!
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        // Identity comparison works because instantiateItem returns the inflated view itself as
        // the page key.
        return view === item
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
    }
}
