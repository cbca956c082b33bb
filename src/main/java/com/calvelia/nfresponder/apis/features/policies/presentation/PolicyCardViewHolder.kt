/*
 * Builds and binds the expandable cards on the policy screen. `createViewHolder` picks a subclass
 * from the view type, which is a content layout id, and `inflateCard` wraps that content in the
 * common card layout, collapsed at first. Each subclass's `bindCell` calls `bindHeader` and then
 * fills its own content. Expansion state lives on the `PolicyCard` itself and is flipped by
 * `toggleExpansion`. A companion set shared by all holders records which cards have already had
 * their initial expansion applied.
 */
package com.calvelia.nfresponder.apis.features.policies.presentation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.CardContentBinding
import com.google.zxing.BarcodeFormat
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.policies.ui.PolicyFragment
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import app.dimens.DpConverter
import extensions.collapse
import extensions.expand
import extensions.indexOfNth
import extensions.rotateArrow
import inflation.inflate
import inflation.inflateInto
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.common.BitMatrix
import android.graphics.Bitmap
import android.graphics.Color
import app.result.ActivityResultHelper
import java.util.Collections
import java.util.WeakHashMap
import util2.resolve

internal sealed class PolicyCardViewHolder(internal val rootView: View) :
    RecyclerView.ViewHolder(rootView) {

    val context = rootView.context

    abstract val iconResId: Int

    private val header = HeaderViews(rootView)
    private val contentContainer =
        CardContentBinding.bind(rootView).contentViewGroup

    /**
     * Sets the header title and icon for the card being bound. The click listener is replaced on
     * every bind, so a recycled holder toggles the card it currently shows rather than an earlier
     * one.
     */
    fun bindHeader(data: PolicyCard) =
        header.apply {
            titleView.text = data.title
            iconView.setImageResource(iconResId)

            // toggleExpansion flips isExpanded rather than setting it, so the initial expansion
            // is applied only on the first bind of this card and only while it is collapsed.
            if (data.isInitiallyExpanded && initialExpansionApplied.add(data) && !data.isExpanded) {
                toggleExpansion(data)
            }

            expandView.setOnClickListener { toggleExpansion(data) }
        }

    /**
     * Flips the card's flag, then animates the content and arrow to match. The header background
     * switches to the top-rounded border while expanded, so the header joins the open content
     * below it, and back to the fully rounded border when collapsed.
     */
    private fun toggleExpansion(data: PolicyCard) {
        data.isExpanded = !data.isExpanded
        applyExpansion(data.isExpanded, header.expandView, contentContainer)
        header.container.background = ContextCompat.getDrawable(
            context,
            if (data.isExpanded) R.drawable.gray_top_rounded_border else R.drawable.gray_rounded_border
        )
    }

    /**
     * Rotates the arrow and expands or collapses the content. It returns the requested state
     * unchanged.
     */
    private fun applyExpansion(
        isExpandClicked: Boolean,
        v: View,
        layoutExpand: LinearLayout
    ): Boolean {
        rotateArrow(v, isExpandClicked)
        when {
            isExpandClicked -> layoutExpand.expand()
            else -> layoutExpand.collapse()
        }
        return isExpandClicked
    }

    abstract fun bindCell(data: PolicyCard)

    /**
     * Looks the header views up once per holder, so binds do not repeat the `findViewById` calls.
     */
    class HeaderViews(view: View) {
        val titleView: TextView = view.findViewById(R.id.headerTextView)
        val iconView: ImageView = view.findViewById(R.id.headerImageView)
        val expandView: ImageView = view.findViewById(R.id.headerExpandView)
        val container: LinearLayout = view.findViewById(R.id.headerContainer)
    }

    /**
     * Used for view types that `createViewHolder` does not recognise. It has no content and does
     * not bind its header.
     */
    internal class GenericCard(view: View) : PolicyCardViewHolder(view) {
        override fun bindCell(data: PolicyCard) = Unit

        override val iconResId: Int
            get() = R.drawable.ic_qr
    }

    internal class UserStatusCard(
        private val lifecycleOwner: PolicyFragment,
        view: View,
        resultLauncher: ActivityResultHelper
    ) : PolicyCardViewHolder(view) {

        private lateinit var policyCellData: PolicyCard.UserUpdatesCard

        override val iconResId: Int
            get() = R.drawable.ic_user_update

        private val userUpdateHandler = UserStatusHandler(
            resultLauncher,
            lifecycleOwner,
            listOf(context.resolve(R.string.covid19))
        )

        /**
         * Each bind clears the status container and has the handler inflate fresh content into it.
         * Views from an earlier card therefore do not pile up, and the handler then observes the
         * current card's `userUpdates`.
         */
        override fun bindCell(data: PolicyCard) {
            super.bindHeader(data)

            policyCellData = data as PolicyCard.UserUpdatesCard

            rootView.findViewById<LinearLayout>(R.id.userStatusContainer).removeAllViews()
            val inflater = LayoutInflater.from(context)
            userUpdateHandler.onCreateView(
                inflater,
                rootView.findViewById(R.id.userStatusContainer)
            )
            userUpdateHandler.initObserves(policyCellData.userUpdates)
        }
    }

    internal class QrAndAccessControlCard(view: View) : PolicyCardViewHolder(view) {
        override val iconResId: Int
            get() = R.drawable.ic_qr

        /**
         * Each holder instance has its own cache, keyed by the QR content string.
         */
        private val bitmapCache = BitmapCache()

        /**
         * A cache hit sets the image at once. On a miss, the matrix is encoded and drawn inside
         * `JMCoroutines.withBlocking`, from a coroutine started with `launchOnMain`, and the
         * bitmap is cached before it is shown. The side is 200 dp converted to pixels, used for
         * both width and height.
         */
        private fun loadQrCode(imageView: ImageView, content: String) {
            val qrCodeBitmapSize = DpConverter.dpToPx(imageView.context, 200)
            val cache = bitmapCache.get(content)

            if (cache != null) {
                imageView.setImageBitmap(cache)
            } else {
                launchOnMain {
                    val bitmap = JMCoroutines.withBlocking {
                        val writer = QRCodeWriter()
                        writer.encode(
                            content,
                            BarcodeFormat.QR_CODE,
                            qrCodeBitmapSize,
                            qrCodeBitmapSize
                        ).toBitmap()
                    }
                    bitmapCache.put(content, bitmap)
                    imageView.setImageBitmap(bitmap)
                }
            }
        }

        override fun bindCell(data: PolicyCard) {
            super.bindHeader(data)

            data as PolicyCard.QrAccessCard

            val qrImage = rootView.findViewById<ImageView>(R.id.qrImageView)
            loadQrCode(qrImage, data.uri)

            // The access-control block is filled only when the card has access controls, with one
            // entry per line.
            data.accessControls?.let {
                rootView.findViewById<LinearLayout>(R.id.accessControlContainer).visibility =
                    View.VISIBLE
                rootView.findViewById<TextView>(R.id.accessControlTextViewTitle).text =
                    rootView.context.resolve(R.string.accessControl)

                rootView.findViewById<TextView>(R.id.accessControlTextView).text =
                    it.joinToString("\n")
            }
        }
    }

    internal class PolicyDetailsCard(view: View) : PolicyCardViewHolder(view) {
        override val iconResId: Int
            get() = R.drawable.ic_policy_details

        private lateinit var policyCellData: PolicyCard.PolicyDetailsCard
        private val maxWords = view.resources.getInteger(R.integer.maxWordsInPolicySection)

        /**
         * A null text leaves the section's views as they are. Otherwise the text is trimmed, shown
         * truncated, and the "view more" link is made visible only when it runs past `maxWords`.
         */
        private fun bindSection(sectionView: View, title: Int, txt: String?) {
            if (txt != null) {
                val text = txt.trim()
                val container = sectionView.findViewById<LinearLayout>(R.id.sectionContainer)
                container.visibility = View.VISIBLE
                val sectionTitle = sectionView.findViewById<TextView>(R.id.sectionTitleTextView)
                sectionTitle.text = rootView.context.resolve(title)

                val sectionBody = sectionView.findViewById<TextView>(R.id.sectionBodyTextView)
                val sectionViewMore =
                    sectionView.findViewById<TextView>(R.id.sectionViewMoreTextView)

                sectionBody.text = truncateText(text)
                sectionViewMore.text =
                    rootView.context.resolve(R.string.viewMore)

                sectionViewMore.visibility = if (exceedsMaxWords(text)) View.VISIBLE else View.GONE

                sectionViewMore.setOnClickListener {
                    onViewMoreClicked(
                        text,
                        sectionBody,
                        sectionViewMore
                    )
                }
            }
        }

        /**
         * The link's current label is the only state. If it reads "view more", the full text is
         * shown and the label becomes "view less"; any other label restores the truncated text.
         */
        private fun onViewMoreClicked(
            text: String,
            sectionBody: TextView,
            sectionViewMore: TextView
        ) {
            if (sectionViewMore.text == sectionViewMore.context.resolve(R.string.viewMore)) {
                sectionBody.text = text
                sectionViewMore.text = sectionViewMore.context.resolve(R.string.viewLess)
            } else {
                sectionBody.text = truncateText(text)
                sectionViewMore.text = sectionViewMore.context.resolve(R.string.viewMore)
            }
        }

        /**
         * Words are counted by splitting on single spaces. With `maxWords` = 3, "one two three
         * four" gives 4 parts and counts as long, while "one two three" gives 3 and does not. A
         * double space adds an empty part to the count.
         */
        private fun exceedsMaxWords(text: String) = text.split(' ').size > maxWords

        /**
         * Long text is cut at the index that `indexOfNth` returns for the `maxWords`-th space, and
         * " ..." is appended. Short text is returned as it is.
         */
        private fun truncateText(text: String): String {
            return when {
                exceedsMaxWords(text) -> {
                    val index = indexOfNth(text, ' ', maxWords)
                    "${text.substring(0, index)} ..."
                }
                else -> text
            }
        }

        /**
         * The three sections are bound in a fixed order, and each has its own included view and
         * title string.
         */
        override fun bindCell(data: PolicyCard) {
            policyCellData = data as PolicyCard.PolicyDetailsCard
            bindHeader(data)

            policyCellData.apply {
                bindSection(
                    rootView.findViewById(R.id.colorSection),
                    R.string.policyColor, colorName
                )
                bindSection(
                    rootView.findViewById(R.id.restrictionsSection),
                    R.string.restrictions, restrictions
                )
                bindSection(
                    rootView.findViewById(R.id.privilegesSection),
                    R.string.privileges, privileges
                )
            }
        }
    }

    internal companion object {
        // Cards whose initial expansion has already been applied; PolicyCard keeps identity
        // equality, and a card is dropped from the set once it is no longer used
        private val initialExpansionApplied: MutableSet<PolicyCard> =
            Collections.newSetFromMap(WeakHashMap<PolicyCard, Boolean>())

        // Wraps the given content layout in the common card layout, collapsed at first
        private fun inflateCard(parent: ViewGroup, @LayoutRes layout: Int): View =
            parent.inflate(R.layout.policy_card_layout).apply {
                val binding = CardContentBinding.bind(this)
                binding.contentViewGroup.inflateInto(layout, true)
                binding.contentViewGroup.visibility = View.GONE
            }

        /**
         * The view type is the card's `layoutRes`, passed through by the adapter's
         * `getItemViewType`. The three known content layouts get their own holder wrapped by
         * `inflateCard`. Any other id gets the bare card layout with no content inflated into it.
         */
        fun createViewHolder(
            lifecycleOwner: PolicyFragment,
            parent: ViewGroup,
            @LayoutRes viewType: Int,
            resultLauncher: ActivityResultHelper
        ) =
            when {
                viewType == R.layout.policy_card_qr_and_access_control_layout ->
                    QrAndAccessControlCard(inflateCard(parent, viewType))

                viewType == R.layout.policy_card_policy_details_layout -> PolicyDetailsCard(
                    inflateCard(parent, viewType)
                )

                viewType == R.layout.policy_card_user_status_layout -> UserStatusCard(
                    lifecycleOwner,
                    inflateCard(parent, viewType),
                    resultLauncher
                )

                else -> GenericCard(parent.inflate(R.layout.policy_card_layout))
            }
    }
}

/**
 * Draws the matrix as a black-on-white bitmap of the same size, one pixel per module cell.
 */
private fun BitMatrix.toBitmap(): Bitmap {
    val pixels = IntArray(width * height)
    for (y in 0 until height) {
        for (x in 0 until width) {
            // Pixels are stored row by row. For example, with width 200, cell (x=5, y=2) goes to
            // index 2*200+5 = 405.
            pixels[y * width + x] = if (get(x, y)) Color.BLACK else Color.WHITE
        }
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}
