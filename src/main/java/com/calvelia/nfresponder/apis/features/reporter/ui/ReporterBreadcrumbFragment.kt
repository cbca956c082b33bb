/*
 * Shows a horizontal breadcrumb of up to three chips (incident type, location, form) for the
 * reporter flow, driven by a view model shared with the parent fragment. onViewCreated builds the
 * chips and starts two observers. Status updates add chips to the chip group and set their text,
 * colours and icons, with remote icons loaded through Glide. Chip clicks post a "SKIP_RESULTS"
 * fragment result carrying a step index. The binding exists only between onCreateView and
 * onDestroyView, so every binding access must happen inside that window.
 */
package com.calvelia.nfresponder.apis.features.reporter.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.ui.binding.ReporterBreadcrumbBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.chip.Chip
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.presentation.ReporterViewModel
import com.calvelia.nfresponder.apis.utils.resource.Resource.Status
import app.incident.MissionKind

class ReporterBreadcrumbFragment : Fragment() {

  /**
   * Keys for the chips map, one per breadcrumb step.
   */
  private enum class ChipEnum { TYPE, LOCATION, FORM }

  private var _binding: ReporterBreadcrumbBinding? = null

  /**
   * Throws if read before onCreateView or after onDestroyView; asynchronous callbacks should read
   * _binding instead.
   */
  private val binding get() = _binding!!

  /**
   * Generated once when the fragment is constructed, so a recreated view reuses the same ids.
   */
  private val typeChipId = View.generateViewId()

  private val locationChipId = View.generateViewId()

  private val formChipId = View.generateViewId()

  /**
   * Scoped to the parent fragment, so this fragment must be hosted as a child fragment; the parent
   * and its other children see the same instance.
   */
  private val viewModel: ReporterViewModel by viewModels(ownerProducer = ::requireParentFragment)

  /**
   * Filled with fresh chips on each onViewCreated; a chip is only shown once a status update adds
   * it to the chip group.
   */
  private val chips: MutableMap<ChipEnum, Chip> = mutableMapOf()

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?,
  ): View {
    _binding = ReporterBreadcrumbBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Dropped so the destroyed view is not retained; a Glide callback arriving after this must use
    // _binding, as the location callback does.
    _binding = null
  }

  /** Prevent chip labels being too long by simply truncating them */
  private fun String.truncate(): String {
    // Names of 15 characters or fewer pass unchanged; a 20-character name keeps its first 15
    // characters plus " ...", giving 19.
    if (this.length <= 15) return this

    return (this.substring(0, 15)) + " ..."
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Configure type chip
    val typeChip = Chip(requireContext())
    typeChip.setId(typeChipId)
    typeChip.setTextColor(typeChip.context.resources.getColor(R.color.chipValidTextColor, null))
    typeChip.setChipBackgroundColor(
        typeChip.context.resources.getColorStateList(R.color.chipValidBackgroundColor, null))
    typeChip.chipStartPadding = 20.0f
    // The same progress ring drawable is set as the checked icon on all three chips.
    typeChip.setCheckedIconResource(R.drawable.ring_progress)
    typeChip.setOnClickListener(::onTypeChipClicked)
    chips[ChipEnum.TYPE] = typeChip

    // Configure location chip
    val locationChip = Chip(requireContext())
    locationChip.setId(locationChipId)
    locationChip.setTextColor(
        locationChip.context.resources.getColor(R.color.chipValidTextColor, null))
    locationChip.setChipBackgroundColor(
        locationChip.context.resources.getColorStateList(R.color.chipValidBackgroundColor, null))
    locationChip.chipStartPadding = 20.0f
    locationChip.setCheckedIconResource(R.drawable.ring_progress)
    locationChip.setOnClickListener(::onLocationChipClicked)
    chips[ChipEnum.LOCATION] = locationChip

    // Configure form chip
    val formChip = Chip(requireContext())
    formChip.setId(formChipId)
    formChip.setCheckedIconResource(R.drawable.ring_progress)
    formChip.setTextColor(formChip.context.resources.getColor(R.color.chipValidTextColor, null))
    formChip.chipStartPadding = 20.0f
    formChip.setChipBackgroundColor(
        formChip.context.resources.getColorStateList(R.color.chipValidBackgroundColor, null))
    formChip.setOnClickListener(::onFormChipClicked)
    chips[ChipEnum.FORM] = formChip

    // Both observers are bound to the view lifecycle, so callbacks that touch binding run only
    // while the view exists; LiveData also delivers the current value on subscribing, which can
    // populate the chips right away.
    viewModel.tagStatus.observe(viewLifecycleOwner, ::onStatusChanged)
    viewModel.navigation.observe(viewLifecycleOwner, ::onNavigationChanged)
  }

  /**
   * The result goes to whichever listener is registered for "SKIP_RESULTS" on the parent's
   * fragment manager, with the target step passed as "skipToAction".
   */
  private fun onTypeChipClicked(view: View) {
    parentFragmentManager.setFragmentResult(
        "SKIP_RESULTS",
        bundleOf(
            "from" to "BreadcrumbFragment",
            "skipToAction" to ReporterFragment.Tag.TYPE.index))
    // The type chip comes first, so the breadcrumb scrolls back to its start.
    binding.chipsHorizontalScrollView.fullScroll(View.FOCUS_LEFT)
  }

  /**
   * Unlike the other two chips, no scroll follows this click.
   */
  private fun onLocationChipClicked(view: View) {
    parentFragmentManager.setFragmentResult(
        "SKIP_RESULTS",
        bundleOf(
            "from" to "BreadcrumbFragment",
            "skipToAction" to ReporterFragment.Tag.LOCATION.index))
  }

  private fun onFormChipClicked(view: View) {
    parentFragmentManager.setFragmentResult(
        "SKIP_RESULTS",
        bundleOf(
            "from" to "BreadcrumbFragment",
            "skipToAction" to ReporterFragment.Tag.FORM.index))
    // The form chip is last, so the breadcrumb scrolls to its end.
    binding.chipsHorizontalScrollView.fullScroll(View.FOCUS_RIGHT)
  }

  private fun onStatusChanged(data: Pair<ReporterFragment.Tag, Pair<ReporterFragment.Tag, Status>>) {
    // The outer tag names the receiver, and only BREADCRUMB updates are handled here; for example
    // (BREADCRUMB, (LOCATION, LOADING)) calls updateLocationChip(LOADING), while a FORM receiver
    // tag is ignored.
    when (data.first) {
      ReporterFragment.Tag.BREADCRUMB -> {
        when (data.second.first) {
          ReporterFragment.Tag.TYPE -> this.updateTypeChip(data.second.second)
          ReporterFragment.Tag.LOCATION -> this.updateLocationChip(data.second.second)
          ReporterFragment.Tag.FORM -> this.updateFormChip(data.second.second)
          else -> {}
        }
      }
      else -> {}
    }
  }

  private fun onNavigationChanged(
      data: Pair<ReporterFragment.Tag, ReporterFragment.Navigation>
  ) {
    // A LOCATION tag with BACK scrolls to the start, a LOCATION tag with any other navigation
    // leaves the scroll as it is, and every other tag scrolls to the end.
    when (data.first) {
      ReporterFragment.Tag.LOCATION -> {
        if (data.second == ReporterFragment.Navigation.BACK)
          binding.chipsHorizontalScrollView.fullScroll(View.FOCUS_LEFT)
      }
      else -> binding.chipsHorizontalScrollView.fullScroll(View.FOCUS_RIGHT)
    }
  }

  private fun updateTypeChip(status: Status) {
    // The status argument is not read; the chip reflects whatever incident type the view model
    // currently holds, and nothing happens to the type chip when that is null.
    chips[ChipEnum.TYPE]?.also { chip ->
      (viewModel.incidentTypes.value as MissionKind?)?.let { selectedType ->
        chip.text = selectedType.name.truncate()
        // A remote icon is loaded only for a non-empty URL that does not contain "/0.jpg";
        // otherwise the gallery drawable is shown.
        if (!TextUtils.isEmpty(selectedType.iconUrl) &&
            !selectedType.iconUrl.contains("/0.jpg")) {
          Glide.with(requireContext())
              .asDrawable()
              .placeholder(R.drawable.ring_progress)
              .clone()
              .load(selectedType.iconUrl)
              .error(R.drawable.connection_off)
              .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                  chip.chipIcon = resource
                }

                // Nothing is done on clear, so the chip keeps the last icon it received.
                override fun onLoadCleared(placeholder: Drawable?) {}
              })
        } else {
          chip.chipIcon = chip.resources.getDrawable(R.drawable.ic_gallery, null)
        }
        // The check prevents adding the same chip twice, because addView on a view that already
        // has a parent throws.
        if (binding.chipGroup.indexOfChild(chip) == -1) {
          binding.chipGroup.addView(chip)
        }
      }
    }
    // Choosing a type drops any form chip already shown, so the form chip only comes back through
    // a later form status.
    chips[ChipEnum.FORM]?.also { chip ->
      if (binding.chipGroup.indexOfChild(chip) != -1) {
        binding.chipGroup.removeView(chip)
      }
    }
    binding.chipGroup.invalidate()
  }

  private fun updateLocationChip(status: Status) {
    chips[ChipEnum.LOCATION]?.also { chip ->
      if (binding.chipGroup.indexOfChild(chip) == -1) binding.chipGroup.addView(chip)
      when (status) {
        Status.LOADING -> {
          chip.text = ". .. ..."
          chip.chipIcon = chip.resources.getDrawable(R.drawable.ring_progress, null)
          // Leaves only the also block, so the scroll to the end below still runs.
          return@also
        }
        Status.SUCCESS -> {
          chip.text = viewModel.currentAddress.displayText.truncate()
          if (!TextUtils.isEmpty(viewModel.currentAddress.iconUrl) &&
              !viewModel.currentAddress.iconUrl!!.startsWith("generic_pinlet")) {
            Glide.with(requireContext())
                .asDrawable()
                .placeholder(R.drawable.ring_progress)
                .load(viewModel.currentAddress.iconUrl)
                .error(R.drawable.ic_out_of_quota_warning)
                .into(object : CustomTarget<Drawable>() {
                  override fun onResourceReady(
                      resource: Drawable,
                      transition: Transition<in Drawable>?
                  ) {
                    chip.chipIcon = resource
                    chip.setChipIconSizeResource(R.dimen.reporterChipIconSize)
                    // Read through _binding because the load can finish after the view has been
                    // destroyed.
                    _binding?.chipGroup?.invalidate()
                  }

                  override fun onLoadCleared(placeholder: Drawable?) {}
                })
          } else {
            chip.chipIcon = chip.resources.getDrawable(R.drawable.ic_location, null)
            binding.chipGroup.invalidate()
          }
        }
        Status.ERROR -> {
          // Only the icon changes on error; the chip keeps its previous text.
          chip.chipIcon = chip.resources.getDrawable(R.drawable.ic_out_of_quota_warning, null)
        }
        else -> {}
      }
    }
    // Runs after every location update, including LOADING.
    binding.chipsHorizontalScrollView.fullScroll(View.FOCUS_RIGHT)
  }

  private fun updateFormChip(status: Status) {
    chips[ChipEnum.FORM]?.also { chip ->
      if (binding.chipGroup.indexOfChild(chip) == -1) binding.chipGroup.addView(chip)
      when (status) {
        Status.LOADING -> {
          chip.text = ". .. ..."
          chip.chipIcon = chip.resources.getDrawable(R.drawable.ring_progress, null)
        }
        // INVALID changes only the text colour and icon tint, keeping the current text, icon and
        // background.
        Status.INVALID -> {
          chip.setTextColor(chip.context.resources.getColor(R.color.chipInvalidTextColor, null))
          chip.chipIconTint =
              chip.context
                  .resources
                  .getColorStateList(R.color.formInvalidChipIconTintColor, null)
        }
        Status.SUCCESS -> {
          // The colour set here is always replaced by one of the two branches below.
          chip.setTextColor(chip.context.resources.getColor(R.color.brownish_grey, null))
          chip.text = viewModel.formTitle.truncate()
          // The same icon is used in both branches; only its tint and the chip colours depend on
          // hasUnfilledField.
          chip.chipIcon = chip.resources.getDrawable(R.drawable.ic_form_invalid, null)
          // When hasUnfilledField is true the chip gets the chipValid colours and formValid tint;
          // when it is false it gets the chipInvalid colours and formInvalid tint.
          if (viewModel.hasUnfilledField) {
            chip.setTextColor(
                chip.context.resources.getColor(R.color.chipValidTextColor, null))
            chip.setChipBackgroundColor(
                chip.context.resources.getColorStateList(R.color.chipValidBackgroundColor, null))
            chip.chipIconTint =
                chip.context
                    .resources
                    .getColorStateList(R.color.formValidChipIconTintColor, null)
            chip.setChipIconSizeResource(R.dimen.reporterChipIconSize)
          } else {
            chip.setTextColor(
                chip.context.resources.getColor(R.color.chipInvalidTextColor, null))
            chip.setChipBackgroundColor(
                chip.context
                    .resources
                    .getColorStateList(R.color.chipInvalidBackgroundColor, null))
            chip.chipIconTint =
                chip.context
                    .resources
                    .getColorStateList(R.color.formInvalidChipIconTintColor, null)
            chip.setChipIconSizeResource(R.dimen.reporterChipIconSize)
          }
        }
        Status.ERROR -> {
          chip.chipIcon = chip.resources.getDrawable(R.drawable.ic_out_of_quota_warning, null)
        }
        else -> {}
      }
      // Invalidated once for every status, after whichever branch ran.
      binding.chipGroup.invalidate()
    }
    // Runs after every form update, keeping the last step in view.
    binding.chipsHorizontalScrollView.fullScroll(View.FOCUS_RIGHT)
  }

  companion object
}
