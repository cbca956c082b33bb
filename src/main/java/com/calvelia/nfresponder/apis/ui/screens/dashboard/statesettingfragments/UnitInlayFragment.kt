/*
 * Shows one unit's name, icon and member slots, and lets the user join the unit, choose a team
 * leader or remove members. The fragment is built through the companion creators, which set
 * briefInfo. onCreateView then creates a per-unit UnitInlayViewModel, binds the layout, registers
 * LiveData observers and asks the view model to load the unit. UnitSlotsAdapter reads the slot
 * list straight from the view model's unitInlay LiveData and passes team-leader and remove clicks
 * back to it. The busy and readOnly flags lock the slot controls, and failures appear as alert
 * dialogs, with a retry button for recoverable ones.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.UnitInlayBinding
import com.applanga.android.Applanga
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.mobile_user_state.UnitEntry
import com.calvelia.nfresponder.apis.model.mobile_user_state.UnitInlaySlot
import com.calvelia.nfresponder.apis.model.units.UnitsRepository
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import app.units.DensityConverter
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import kotlin.properties.Delegates
import util2.StringResolver

class UnitInlayFragment : CustomArgsFragment() {

  /**
   * Holds the minimal unit data needed before the view model loads; iconUri is mutable, and a null
   * or empty value means the icon must be fetched.
   */
  data class UnitBriefInfo(val unitId: Long, val unitName: String, var iconUri: String?)

  companion object {
    /**
     * Create the fragment from the unit data
     */
    fun create(unit: UnitEntry) = UnitInlayFragment().apply {
      briefInfo = UnitBriefInfo(
        unitId = unit.unitId,
        unitName = unit.name,
        iconUri = unit.iconUrl
      )
    }

    /**
     * Create the fragment from the current unit
     */
    fun createFromCurrentUnit() = UnitInlayFragment().apply {
      // The icon URL is kept only when the icon code is non-zero; a zero code leaves iconUri null,
      // so the view model is asked for the icon instead.
      with(ConfigurationStore.getInstance().userDetails) {
        briefInfo = UnitBriefInfo(
          unitId = unitId,
          unitName = unitName,
          iconUri = unitTypeIconUrl.takeIf { unitTypeIconCodeId != 0 }
        )
      }
    }
  }

  /**
   * Holds one slot row's views; avatarTarget keeps the pending Picasso avatar load reachable and
   * lets a rebind cancel it.
   */
  private class UnitSlotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val roleIcon: ImageView = itemView.findViewById(R.id.unitInlaySlotIcon)
    val userAvatar: ImageView = itemView.findViewById(R.id.unitInlaySlotAvatar)
    val userName: TextView = itemView.findViewById(R.id.unitInlaySlotUserName)
    val tl: ImageView = itemView.findViewById(R.id.unitInlayTLSelector)
    val removeButton: ImageView = itemView.findViewById(R.id.unitInlaySlotRemoveButton)
    var avatarTarget: Target? = null
  }

  /**
   * Renders slots from the LiveData's current value without observing it; the fragment calls
   * notifyDataSetChanged when that value changes.
   */
  private class UnitSlotsAdapter(
    val resources: Resources,
    val data: LiveData<List<UnitInlaySlot>>,
    val onSetTeamLeader: (UnitInlaySlot) -> Unit,
    val onRemoveUser: (UnitInlaySlot) -> Unit,
    ) : RecyclerView.Adapter<UnitSlotViewHolder>() {

    /**
     * Setting busy to a new value rebinds every row so its controls lock or unlock; setting the
     * same value again does nothing.
     */
    var busy: Boolean by Delegates.observable(false) { _, old, new ->
      if (old != new) {
        notifyDataSetChanged()
      }
    }

    /**
     * Works like busy, but read-only also hides the remove buttons.
     */
    var readOnly: Boolean by Delegates.observable(false) { _, old, new ->
      if (old != new) {
        notifyDataSetChanged()
      }
    }

    /**
     * Shows zero rows until the LiveData holds a list.
     */
    override fun getItemCount(): Int = data.value?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitSlotViewHolder {
      val itemView = LayoutInflater.from(parent.context)
        .inflate(R.layout.unit_inlay_line_layout, parent, false)

      return UnitSlotViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: UnitSlotViewHolder, position: Int) {
      // Controls are locked while a request is in flight or when the unit is read-only.
      val isFixed = busy || readOnly
      val slot = data.value?.get(position) ?: return
      val avatarSize = DensityConverter.dpToPx(30.0f, holder.itemView.context)

      with(holder) {
        // Rows are recycled, so the previous avatar load is cancelled first; without this, a late
        // bitmap from another slot could land in this row.
        avatarTarget?.let { Picasso.get().cancelRequest(it) }
        avatarTarget = null
        if (slot.userAvatar.isNotBlank()) {
          // Picasso holds a Target only weakly, so this anonymous target is stored in the holder
          // to keep it alive until it fires.
          val target = object : Target {
            // A failed avatar load hides the avatar view instead of leaving an old image.
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
              with(userAvatar) {
                visibility = View.GONE
              }
            }

            // Draws the bitmap scaled to a 30 dp square inside a rounded drawable; a null bitmap
            // leaves the view as it was.
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
              bitmap ?: return
              with(userAvatar) {
                visibility = View.VISIBLE

                // Scale the bitmap to the avatar size before displaying it
                val resized = Bitmap.createScaledBitmap(
                  bitmap,
                  avatarSize,
                  avatarSize,
                  false
                )
                val roundedAvatar = RoundedBitmapDrawableFactory.create(this@UnitSlotsAdapter.resources, resized)

                this.setImageDrawable(roundedAvatar)
              }
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
          }
          avatarTarget = target
          Picasso
            .get()
            .load(slot.userAvatar)
            .into(target)
        } else {
          userAvatar.visibility = View.GONE
        }

        // A slot counts as filled only when its userId is positive; an empty slot shows no role
        // icon and reads as required or optional.
        val isPresent = slot.userId > 0
        if (isPresent && slot.roleIconUrl.isNotBlank()) {
          roleIcon.visibility = View.VISIBLE

          Picasso.get().load(slot.roleIconUrl).into(roleIcon)
        } else {
          roleIcon.visibility = View.GONE
        }

        val userNameOrReq = when {
          isPresent -> slot.userName
          slot.isMandatory -> StringResolver.resolve(holder.itemView.context, R.string.unitSlotRequired)
          else -> StringResolver.resolve(holder.itemView.context, R.string.unitSlotOptional)
        }
        userName.setText(userNameOrReq)

        // The team-leader selector works only for a filled slot while controls are unlocked, and
        // the disabled icon takes precedence over the selected one.
        tl.isEnabled = isPresent && !isFixed
        tl.setImageResource(
          when {
            !tl.isEnabled -> R.drawable.ic_radio_button_disabled
            slot.isTeamLeader -> R.drawable.ic_radio_button_selected
            else -> R.drawable.ic_radio_button_not_selected
          }
        )
        tl.setOnClickListener {
          // Clicking the current leader sends nothing, so an existing choice is never requested
          // again.
          if (!slot.isTeamLeader) {
            onSetTeamLeader(slot)
          }
        }

        // While busy but editable, a filled slot's remove button stays visible but disabled at 20%
        // opacity; empty slots and read-only units hide it.
        removeButton.apply {
          isEnabled = !isFixed
          alpha = if (isEnabled) 1.0f else 0.2f
          visibility = when {
            !isPresent || readOnly -> View.GONE
            else -> View.VISIBLE
          }
        }

        removeButton.setOnClickListener { onRemoveUser(slot) }
      }
    }
  }

  /**
   * Created on first use, which happens inside onCreateView, so briefInfo must already be set; the
   * factory ties the view model to this unit's id, and the provider scopes it to this fragment.
   */
  private val viewModel: UnitInlayViewModel by lazy {
    val ctx = requireContext()
    val factory = UnitInlayViewModel.factory(ctx, briefInfo.unitId)
    val vm = ViewModelProvider(this, factory)[UnitInlayViewModel::class.java]

    vm
  }

  private var _binding: UnitInlayBinding? = null

  /**
   * Valid only between onCreateView and onDestroyView; any access outside that window throws.
   */
  private val binding
    get() = _binding!!

  /**
   * Must be set by a companion creator before the view is created, or reading it throws.
   */
  lateinit var briefInfo: UnitBriefInfo

  /**
   * Fills the header labels, join button text and icon description through StringResolver; does
   * nothing when the view is null.
   */
  private fun handleTranslations(view: View?) =
    view?.let {
      with(it) {
        findViewById<TextView>(R.id.unitInlayMember).text =
          StringResolver.resolveForFragment(this@UnitInlayFragment, R.string.unitMember)
        findViewById<TextView>(R.id.unitInlayTL).text =
          StringResolver.resolveForFragment(this@UnitInlayFragment, R.string.teamLeader)
        findViewById<TextView>(R.id.unitInlayGRE).text =
          StringResolver.resolveForFragment(this@UnitInlayFragment, R.string.unitInlayHeaderGRE)

        findViewById<Button>(R.id.unitInlayJoinButton).text =
          StringResolver.resolveForFragment(this@UnitInlayFragment, R.string.unitInlayJoin)

        findViewById<ImageView>(R.id.unitInlayUnitIcon).contentDescription =
          StringResolver.resolveForFragment(this@UnitInlayFragment, R.string.unitInlayUnitIconContentDesc)
      }
    }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    val ctx = requireContext()
    val view = inflater.inflate(R.layout.unit_inlay_layout, container, false)
    _binding = UnitInlayBinding.bind(view)

    this.handleTranslations(view)
    binding.unitInlayUnitName.text = briefInfo.unitName

    // Loads the unit icon whenever a URI arrives; a null or blank value leaves the current image
    // in place.
    viewModel.iconUri.observe(viewLifecycleOwner) { uri ->
      if (!uri.isNullOrBlank()) {
        Picasso
          .get()
          .load(uri)
          .into(binding.unitInlayUnitIcon)
      }
    }

    // A non-empty icon from briefInfo is posted straight into the view model's LiveData, skipping
    // a lookup; a null or empty one triggers getUnitIconUri.
    briefInfo.iconUri?.takeIf { str -> str.isNotEmpty() }
      ?.also {
        (viewModel.iconUri as MutableLiveData<String?>).postValue(it)
      } ?: viewModel.getUnitIconUri()

    val adapter = UnitSlotsAdapter(
       resources,
       viewModel.unitInlay,
       viewModel::setTeamLeader,
       viewModel::removeUser)

    with(binding) {
      with(unitInlayBreakdown) {
        this.adapter = adapter
        layoutManager = LinearLayoutManager(ctx).apply {
          this.orientation = LinearLayoutManager.VERTICAL
        }
      }

      unitInlayJoinButton.setOnClickListener {
        viewModel.joinUnit()
      }

      viewModel.failures.observe(viewLifecycleOwner) {
        showAlert(ctx, it)
      }

      // Each new slot list recomputes join eligibility. The join button shows only for CAN_JOIN,
      // and an explanation of zero or more is used as a string resource shown below it, while a
      // negative one hides that text.
      viewModel.unitInlay.observe(viewLifecycleOwner) {
        val canJoinResolution = viewModel.canJoin(it)

        unitInlayJoinButton.visibility =
          if (canJoinResolution == UnitInlayViewModel.CanJoinResolution.CAN_JOIN) {
            View.VISIBLE
          } else {
            View.GONE
          }

        unitInlayCantJoinText.apply {
          if (canJoinResolution.explanation >= 0) {
            text = str(canJoinResolution.explanation)
            visibility = View.VISIBLE
          } else {
            visibility = View.GONE
          }
        }

        // The adapter reads data.value directly, so it must be told the list has changed.
        unitInlayBreakdown.adapter?.notifyDataSetChanged()
      }

      viewModel.readOnly.observe(viewLifecycleOwner) {
        adapter.readOnly = it
      }

      // The busy flag locks the rows and toggles the progress bar together.
      viewModel.busy.observe(viewLifecycleOwner) {
        adapter.busy = it
        unitInlayBusyBar.visibility = if (it) View.VISIBLE else View.GONE
      }
    }

    // Requests the unit's slots once the list and all observers are in place.
    viewModel.getUnitInlay()

    return view
  }

  /**
   * Maps a failure to a message. Join refusals append a specific reason to a generic cannot-join
   * text, a NONE reason reads as a send failure, and SUCCESS gives an empty message. Only a
   * RecoverableFault gets a neutral retry button that runs its recovery action, and every dialog
   * has an OK button that does nothing.
   */
  private fun showAlert(ctxt: Context, it: UnitInlayViewModel.FailureDesc) {
    val desc = when (it) {
      is UnitInlayViewModel.FailureDesc.IllegalJoin -> when (it.reason) {
        UnitsRepository.JoinUnitResponse.JoinErrorType.SUCCESS -> ""
        UnitsRepository.JoinUnitResponse.JoinErrorType.NONE -> StringResolver.resolve(ctxt, R.string.failed_to_send)
        UnitsRepository.JoinUnitResponse.JoinErrorType.EXCEEDED_CAPACITY ->
          StringResolver.resolve(ctxt, R.string.cannotJoinTheUnit) + " " +
              StringResolver.resolve(ctxt, R.string.unitCapacityExceeded)
        UnitsRepository.JoinUnitResponse.JoinErrorType.USER_DOES_NOT_MATCH_GRE ->
          StringResolver.resolve(ctxt, R.string.cannotJoinTheUnit) + " " +
              StringResolver.resolve(ctxt, R.string.unitDoesNotMatchGRE)
      }
      is UnitInlayViewModel.FailureDesc.SendFault -> StringResolver.resolve(ctxt, R.string.failed_to_send)
      is UnitInlayViewModel.FailureDesc.RecoverableFault -> StringResolver.resolve(ctxt, R.string.failedToReadUnitData)
    }

    // The dialog buttons are set through Applanga's dialog helpers
    if (it is UnitInlayViewModel.FailureDesc.RecoverableFault) {
      Applanga.setPositiveButton(
        Applanga.setNeutralButton(
          AlertDialog.Builder(ctxt)
            .setTitle(StringResolver.resolve(ctxt, R.string.error))
            .setMessage(desc),
          R.string.retry
        ) { _, _ ->
          it.recovery()
        },
        android.R.string.ok
      ) { _, _ -> }
        .show()
    } else {
      Applanga.setPositiveButton(
        AlertDialog.Builder(ctxt)
          .setTitle(StringResolver.resolve(ctxt, R.string.error))
          .setMessage(desc),
        android.R.string.ok
      ) { _, _ -> }
        .show()
    }
  }

  /**
   * Drops the binding so the destroyed view is not held while the fragment itself lives on.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    _binding = null
  }
}
