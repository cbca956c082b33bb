/*
 * Shows one asset's details as captioned rows in two vertical containers, taking the data either
 * from the arguments or from a view model. onViewCreated picks the source by asset source, and
 * bindDetails then fills the rows. Along the way it may reverse-geocode the location in the
 * background, starts a picture load into an ImageTarget, and ends with the dynamic rows. Rows for
 * fixed fields are cached by caption resource, so a rebind overwrites them in place, while the
 * separator and dynamic rows are tracked in extraLines and replaced. onCreateView clears both
 * caches, since they hold views of the previous hierarchy.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.tabs

import android.location.Address
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import com.squareup.picasso.Picasso
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDatabase
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDetailsItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetSource
import com.calvelia.nfresponder.apis.subsystems.searchableassets.presentation.AssetsViewModel
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupArguments
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import app.dimens.ActivityHelper
import app.phone.PhoneDialer
import location.geo.ReverseGeocoder
import util2.StringResolver
import java.util.regex.Matcher
import java.util.regex.Pattern

class AssetLookupDetailsFragment : CustomArgsFragment(), AssetLookupArguments {

    // region Nested Class
    private data class LinkifiedLine(val value: String?, val projection: String?)
    // endregion

    // region Enumeration
    private enum class LinkifyKind(val code: Int) {
        /**
         * Each code selects how a row's text is turned into links. PERSON, REPORT and GENERIC fall
         * to the else branches, so they add no links, just like NONE.
         */
        NONE(-1),

        PHYSICAL_ADDRESS(17),

        WEB_ADDRESS(21),

        EMAIL_ADDRESS(20),

        PHONE_NUMBER(15),

        PERSON(16),

        REPORT(18),

        GENERIC(19);

        companion object {
            /**
             * Scans the values in order and returns the first with a matching code; an unmatched
             * code such as 0 gives NONE, so unknown dynamic types show as plain text.
             */
            fun fromCode(value: Int): LinkifyKind {
                for (enumItem in values()) {
                    if (enumItem.code == value) return enumItem
                }
                return NONE
            }
        }
    }
    // endregion

    companion object

    // region Private Fields
    private val cachedLines: MutableMap<Int, ViewGroup?> = HashMap()
    // The separator and dynamic rows of the last bind, replaced on a rebind.
    private val extraLines: MutableList<View> = ArrayList()
    /**
     * Scoped to the parent fragment, so every fragment using that owner shares one instance; it
     * throws IllegalStateException if accessed while this fragment has no parent fragment.
     */
    private val viewModel: AssetsViewModel by viewModels({ requireParentFragment() })
    // endregion

    private fun addLinkifiedLine(container: LinearLayout, captionRes: Int, v: LinkifiedLine, linkifyAs: LinkifyKind) {
        val value = v.value
        // A null or blank value adds no row and leaves any cached row for this caption showing its
        // earlier text.
        if (value.isNullOrBlank()) return

        // Taken before the lookup so a freshly inflated row is both cached and attached exactly
        // once; later binds with the same caption reuse and overwrite it.
        var newLine = cachedLines[captionRes] == null
        val detailsLine = cachedLines[captionRes] ?: run {
            View.inflate(
                container.context,
                R.layout.asset_lookup_details_line,
                null
            ) as ViewGroup
        }

        if (detailsLine == null) return

        if (newLine) {
            cachedLines[captionRes] = detailsLine
        }

        detailsLine.findViewById<TextView>(R.id.assetLookupDetailsLineCaption).text = StringResolver.getString(this, captionRes)
        val dataTextView = detailsLine.findViewById<TextView>(R.id.assetLookupDetailsLineData)
        dataTextView.text = value

        // Builds a map-search URL with the given text as its query parameter; appendQueryParameter
        // encodes spaces and commas.
        val href : (String) -> String = { x: String ->
            Uri.parse("https://www.google.com/maps/search/?api=1").buildUpon().appendQueryParameter("query", x).toString()
        }
        when (linkifyAs) {
            LinkifyKind.NONE -> {} // Do nothing
            LinkifyKind.PHYSICAL_ADDRESS -> {
                // The match filter accepts every match of the catch-all pattern, and the transform
                // swaps in projection when it is present. For example, a row showing "12 Main St"
                // with projection "51.5,-0.1" links to a search for the coordinates, not for the
                // shown text.
                Linkify.addLinks(dataTextView, Pattern.compile(".*"), "", { text: CharSequence, start: Int, end: Int ->
                    true
                }, { match: Matcher, url: String ->
                    href((v.projection ?: url))
                })
            }
            LinkifyKind.WEB_ADDRESS -> Linkify.addLinks(dataTextView, Linkify.WEB_URLS)
            LinkifyKind.EMAIL_ADDRESS -> Linkify.addLinks(dataTextView, Linkify.EMAIL_ADDRESSES)
            // Phone linking is left entirely to PhoneDialer.
            LinkifyKind.PHONE_NUMBER -> PhoneDialer.linkifyPhoneNumber(dataTextView)
            else -> {}
        }

        // Only a new row is attached; a cached row already sits in the container.
        if (newLine) {
            container.addView(detailsLine)
        }
    }

    /**
     * Projection equals the value, so any address link searches for exactly the shown text.
     */
    private fun addLine(container: LinearLayout, captionRes: Int, value: String?, linkifyAs: LinkifyKind) {
        addLinkifiedLine(container, captionRes, LinkifiedLine(value, value), linkifyAs);
    }

    /**
     * Joins all values into one row, one per line; an empty array joins to "", which is blank, so
     * no row is added.
     */
    private fun addLines(container: LinearLayout, captionRes: Int, values: Array<String>, linkifyAs: LinkifyKind) {
        val msg = values.joinToString("\n")
        addLine(container, captionRes, msg, linkifyAs);
    }

    /**
     * Works like addLinkifiedLine, but the caption is a literal string and nothing is cached. Each
     * call therefore appends a new row, which is why addExtraLines must remove the previous ones
     * itself.
     */
    private fun addTextLine(container: LinearLayout, captionRes: String?, v: LinkifiedLine, linkifyAs: LinkifyKind) {
        val value = v.value
        if (value.isNullOrBlank()) return

        val detailsLine = View.inflate(
                container.context,
                R.layout.asset_lookup_details_line,
                null) as ViewGroup

        if (detailsLine == null) return

        detailsLine.findViewById<TextView>(R.id.assetLookupDetailsLineCaption).text = captionRes
        val dataTextView = detailsLine.findViewById<TextView>(R.id.assetLookupDetailsLineData)
        dataTextView.text = value

        val href : (String) -> String = { x: String ->
            Uri.parse("https://www.google.com/maps/search/?api=1").buildUpon().appendQueryParameter("query", x).toString()
        }
        when (linkifyAs) {
            LinkifyKind.NONE -> {} // Do nothing
            LinkifyKind.PHYSICAL_ADDRESS -> {
                Linkify.addLinks(dataTextView, Pattern.compile(".*"), "", { span, start, end ->
                    true
                }, { match: Matcher, url: String ->
                    href((v.projection ?: url))
                });
            }
            LinkifyKind.WEB_ADDRESS -> Linkify.addLinks(dataTextView, Linkify.WEB_URLS)
            LinkifyKind.EMAIL_ADDRESS -> Linkify.addLinks(dataTextView, Linkify.EMAIL_ADDRESSES)
            LinkifyKind.PHONE_NUMBER -> PhoneDialer.linkifyPhoneNumber(dataTextView)
            else -> {}
        }
        container.addView(detailsLine)
    }

    override fun getDetailsItem(arguments: Bundle?, savedInstanceState: Bundle?): AssetLookupDetailsItem? =
            super.getDetailsItem(arguments, savedInstanceState)
    override fun getLookupItem(arguments: Bundle?, savedInstanceState: Bundle?): AssetLookupItem? =
            super.getLookupItem(arguments, savedInstanceState)

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Returning null when no activity is attached means no view exists, so onViewCreated is
        // not called and nothing binds.
        super.onCreateView(inflater, container, savedInstanceState)
        val activity = activity ?: return null

        ActivityHelper.setStatusTextColor(activity);

        // The cached rows belong to the previous view; reusing them would update detached views
        // and never add rows to the new containers.
        cachedLines.clear();
        extraLines.clear()

        return inflater.inflate(R.layout.asset_lookup_details_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a lookup item nothing is bound at all.
        getLookupItem(arguments, savedInstanceState)?.let { item ->
            when (item.assetSource) {
                // These sources already carry the full details in the arguments, so no load is
                // needed.
                AssetSource.Details, AssetSource.NearBy ->
                    getDetailsItem(arguments, savedInstanceState)?.let { data ->
                        bindDetails(view, data)
                    } ?: onEmpty()
                else -> {
                    // Observing with viewLifecycleOwner rebinds on every emission while the view
                    // lives; the row cache and extraLines keep repeated binds from duplicating
                    // rows.
                    viewModel.getAssetDetailsByAssetId(item).observe(viewLifecycleOwner) { data ->
                        if (data != null) {
                            bindDetails(view, data)
                        } else {
                            onEmpty()
                        }
                    }
                }
            }
        }
    }

    private fun addExtraLines(lowerContainer: LinearLayout, data: AssetLookupDetailsItem) {
        // Drops the previous bind's separator and dynamic rows before new ones are added.
        extraLines.forEach(lowerContainer::removeView)
        extraLines.clear()
        // Marks where this bind's rows begin. With 4 fixed rows, a separator and 3 extras,
        // children 4 through 7 are recorded for removal next time.
        val firstExtra = lowerContainer.childCount
        // A null list adds no separator; an empty list adds the separator alone.
        data.dynamicDetails?.let { list ->

            lowerContainer.addView(
                    View.inflate(
                            lowerContainer.context,
                            R.layout.asset_lookup_details_seperator,
                            null
                    )
            )

            list.forEach { extra ->
                run {
                    // Each extra's type code picks its link style, and blank values are skipped by
                    // addTextLine.
                    addTextLine(
                            lowerContainer,
                            extra.key,
                            LinkifiedLine(extra.value, extra.value),
                            LinkifyKind.fromCode(extra.type)) }
            }
        }
        (firstExtra until lowerContainer.childCount).mapTo(extraLines, lowerContainer::getChildAt)
    }

    private fun bindDetails(view: View, data: AssetLookupDetailsItem) {
        // The loaded details are what the asset's menu (report) acts on.
        AssetLookupDatabase.getOrCreate(view.context).logStore.assetItem.value = data
        val upperContainer = view.findViewById<LinearLayout>(R.id.assetLookupDetailsSection1Container);
        val lowerContainer = view.findViewById<LinearLayout>(R.id.assetLookupDetailsSection2Container);

        addLine(upperContainer, R.string.assetLookupFormCaptionAlias, data.assetAlias, LinkifyKind.NONE)

        // A location is built only when hasLocation is set and both coordinates are non-null.
        val location: Location? = if (data.hasLocation
            && data.longitude != null && data.latitude != null
        ) {
            Location("AssetLocation").apply {
                longitude = data.longitude
                latitude = data.latitude;
            }
        } else {
            null;
        }

        // Despite its name, this holds coordinates as "lat,lon", e.g. "51.5,-0.1", used as the
        // link query.
        val street = if(location != null)
                "${location.latitude},${location.longitude}"
            else
                null;

        // Three cases. Street text shows the street, linking to the coordinates if known and
        // otherwise to the street. A location alone is reverse-geocoded and its row arrives later.
        // With neither, there is no location row.
        val addressStreet : LinkifiedLine? =
            if(!data.street.isNullOrBlank()) {
                LinkifiedLine(
                    data.street,
                    (street?:data.street));
            }
            else {
                if(location != null && street != null) {
                    // requireActivity throws if the fragment is detached at this point.
                    val rgc = ReverseGeocoder(requireActivity());
                    rgc.reverseGeocode(location)
                    { address: Address? ->
                            JobManager.runMain {
                                // An address with at least one line is shown as joined text;
                                // otherwise the coordinates are shown. The link always searches
                                // for the coordinates.
                                val v: LinkifiedLine = if(address != null && address.maxAddressLineIndex >= 0) {
                                    val s: String = ReverseGeocoder.join(address, fallback = street)
                                    LinkifiedLine(s, street);
                                } else {
                                    LinkifiedLine(street, street);
                                };

                                addLinkifiedLine(upperContainer, R.string.assetLookupFormCaptionLocation, v, LinkifyKind.PHYSICAL_ADDRESS)
                            }
                        }

                    // Null so the synchronous path adds nothing; the row comes from the callback.
                    null;
                } else null;
            }

        if(addressStreet != null) {
            addLinkifiedLine(upperContainer, R.string.assetLookupFormCaptionLocation, addressStreet, LinkifyKind.PHYSICAL_ADDRESS)
        }

        addLine(lowerContainer, R.string.assetLookupFormCaptionComments, data.comment, LinkifyKind.NONE)
        addLine(lowerContainer, R.string.assetLookupFormCaptionUrl,  data.s3Url, LinkifyKind.WEB_ADDRESS)
        addLine(lowerContainer, R.string.assetLookupFormCaptionVodUrl, data.vodUrl, LinkifyKind.WEB_ADDRESS)
        addLine(lowerContainer, R.string.assetLookupFormCaptionLiveUrl,  data.liveUrl, LinkifyKind.WEB_ADDRESS)

        // Area code and number are concatenated without a separator, e.g. "555" + "1234567" gives
        // "5551234567"; blank results are dropped and a null list yields no row.
        val phone = data.phones?.map { it.phoneAreaCode + it.phoneNumber }?.filter { it.isNotBlank() }?.toTypedArray() ?: arrayOf();
        val email = data.emails?.map { it.email }?.filter { it.isNotBlank() }?.toTypedArray() ?: arrayOf();

        addLines(lowerContainer, R.string.assetLookupFormCaptionPhone, phone, LinkifyKind.PHONE_NUMBER)
        addLines(lowerContainer, R.string.assetLookupFormCaptionEmail, email, LinkifyKind.EMAIL_ADDRESS)

        // Inside run, this is the URL string; the target receives the avatar view and this
        // fragment.
        data.pictureUrl?.run {
            if(!isNullOrBlank()) {
                // Load Thumbnails
                Picasso.get().load(data.pictureUrl)
                    .into(
                        ImageTarget(
                            view.findViewById<ImageView>(R.id.assetLookupDetailsAvatar),
                            this@AssetLookupDetailsFragment
                        )
                    )
            }
        }

        // Called last so the separator and dynamic rows follow all fixed rows in the lower
        // container.
        addExtraLines(lowerContainer, data)
    }

    private fun onEmpty() {
    }
}
