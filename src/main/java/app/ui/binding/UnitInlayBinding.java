/*
 * Holds typed references to the children of an already-inflated view whose root is a
 * ConstraintLayout. Besides text, image, button, progress and list views, it includes two Barrier
 * and three Guideline helpers that only position other children. bind is the only way to obtain an
 * instance. It resolves all fifteen children by ID in a fixed order, throws at the first one
 * absent, and only then calls the private constructor. There is no inflate method, so callers
 * inflate the layout elsewhere and pass its root to bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calvelia.nfresponder.apis.R;

/**
 * Every field is final and set once. An instance therefore always refers to one complete set of
 * views from the tree passed to bind.
 */
public final class UnitInlayBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView unitInlayBreakdown;

  @NonNull
  public final ProgressBar unitInlayBusyBar;

  @NonNull
  public final TextView unitInlayCantJoinText;

  @NonNull
  public final TextView unitInlayGRE;

  /**
   * This field is typed as plain View, so any view class declared under this ID satisfies the
   * lookup. Callers only get View methods without casting.
   */
  @NonNull
  public final View unitInlayHeaderBackgroundStripe;

  /**
   * Barrier is a ConstraintLayout helper that positions other views rather than drawing content.
   * It still has to exist under its ID, or bind fails like it does for any visible view.
   */
  @NonNull
  public final Barrier unitInlayHeaderBottom;

  @NonNull
  public final Barrier unitInlayJoinAreaBottom;

  @NonNull
  public final Button unitInlayJoinButton;

  /**
   * Guideline is a ConstraintLayout helper used for alignment. All three guidelines are required
   * by bind even though they display nothing.
   */
  @NonNull
  public final Guideline unitInlayLeftGuide;

  @NonNull
  public final TextView unitInlayMember;

  @NonNull
  public final Guideline unitInlayRightGuide;

  @NonNull
  public final TextView unitInlayTL;

  @NonNull
  public final Guideline unitInlayUnitDetailsBottom;

  @NonNull
  public final ImageView unitInlayUnitIcon;

  @NonNull
  public final TextView unitInlayUnitName;

  /**
   * The constructor is private and receives only views that bind has confirmed are present. The
   * root is kept private and returned by getRoot.
   */
  private UnitInlayBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView unitInlayBreakdown, @NonNull ProgressBar unitInlayBusyBar,
      @NonNull TextView unitInlayCantJoinText, @NonNull TextView unitInlayGRE,
      @NonNull View unitInlayHeaderBackgroundStripe, @NonNull Barrier unitInlayHeaderBottom,
      @NonNull Barrier unitInlayJoinAreaBottom, @NonNull Button unitInlayJoinButton,
      @NonNull Guideline unitInlayLeftGuide, @NonNull TextView unitInlayMember,
      @NonNull Guideline unitInlayRightGuide, @NonNull TextView unitInlayTL,
      @NonNull Guideline unitInlayUnitDetailsBottom, @NonNull ImageView unitInlayUnitIcon,
      @NonNull TextView unitInlayUnitName) {
    this.rootView = rootView;
    this.unitInlayBreakdown = unitInlayBreakdown;
    this.unitInlayBusyBar = unitInlayBusyBar;
    this.unitInlayCantJoinText = unitInlayCantJoinText;
    this.unitInlayGRE = unitInlayGRE;
    this.unitInlayHeaderBackgroundStripe = unitInlayHeaderBackgroundStripe;
    this.unitInlayHeaderBottom = unitInlayHeaderBottom;
    this.unitInlayJoinAreaBottom = unitInlayJoinAreaBottom;
    this.unitInlayJoinButton = unitInlayJoinButton;
    this.unitInlayLeftGuide = unitInlayLeftGuide;
    this.unitInlayMember = unitInlayMember;
    this.unitInlayRightGuide = unitInlayRightGuide;
    this.unitInlayTL = unitInlayTL;
    this.unitInlayUnitDetailsBottom = unitInlayUnitDetailsBottom;
    this.unitInlayUnitIcon = unitInlayUnitIcon;
    this.unitInlayUnitName = unitInlayUnitName;
  }

  /**
   * Returns the view that was passed to bind, typed as ConstraintLayout because bind has cast it
   * to that type.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Lookups run in a fixed order and stop at the first absent ID. For example, if unitInlayTL and
   * unitInlayUnitName were both missing, only unitInlayTL would be reported, because it is checked
   * earlier.
   */
  @NonNull
  public static UnitInlayBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its ID, which the exception then names.
    int id;
    missingId: {
      id = R.id.unitInlayBreakdown;
      RecyclerView unitInlayBreakdown = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayBreakdown == null) {
        break missingId;
      }

      id = R.id.unitInlayBusyBar;
      ProgressBar unitInlayBusyBar = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayBusyBar == null) {
        break missingId;
      }

      id = R.id.unitInlayCantJoinText;
      TextView unitInlayCantJoinText = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayCantJoinText == null) {
        break missingId;
      }

      id = R.id.unitInlayGRE;
      TextView unitInlayGRE = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayGRE == null) {
        break missingId;
      }

      // A plain View type here means only the presence of this ID is checked, not what kind of
      // view it is. The typed lookups elsewhere require their declared class.
      id = R.id.unitInlayHeaderBackgroundStripe;
      View unitInlayHeaderBackgroundStripe = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayHeaderBackgroundStripe == null) {
        break missingId;
      }

      // Layout helpers are checked the same way as content views. A layout without one of the two
      // barriers fails here with that barrier's name.
      id = R.id.unitInlayHeaderBottom;
      Barrier unitInlayHeaderBottom = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayHeaderBottom == null) {
        break missingId;
      }

      id = R.id.unitInlayJoinAreaBottom;
      Barrier unitInlayJoinAreaBottom = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayJoinAreaBottom == null) {
        break missingId;
      }

      id = R.id.unitInlayJoinButton;
      Button unitInlayJoinButton = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayJoinButton == null) {
        break missingId;
      }

      // The guidelines are looked up like any other child and must be present under their IDs,
      // even though they display nothing.
      id = R.id.unitInlayLeftGuide;
      Guideline unitInlayLeftGuide = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayLeftGuide == null) {
        break missingId;
      }

      id = R.id.unitInlayMember;
      TextView unitInlayMember = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayMember == null) {
        break missingId;
      }

      id = R.id.unitInlayRightGuide;
      Guideline unitInlayRightGuide = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayRightGuide == null) {
        break missingId;
      }

      id = R.id.unitInlayTL;
      TextView unitInlayTL = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayTL == null) {
        break missingId;
      }

      id = R.id.unitInlayUnitDetailsBottom;
      Guideline unitInlayUnitDetailsBottom = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayUnitDetailsBottom == null) {
        break missingId;
      }

      id = R.id.unitInlayUnitIcon;
      ImageView unitInlayUnitIcon = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayUnitIcon == null) {
        break missingId;
      }

      id = R.id.unitInlayUnitName;
      TextView unitInlayUnitName = ViewBindings.findChildViewById(rootView, id);
      if (unitInlayUnitName == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout. The cast runs only after all fifteen lookups have
      // passed, so a wrong root type throws ClassCastException instead of the missing-view error.
      return new UnitInlayBinding((ConstraintLayout) rootView, unitInlayBreakdown, unitInlayBusyBar,
          unitInlayCantJoinText, unitInlayGRE, unitInlayHeaderBackgroundStripe,
          unitInlayHeaderBottom, unitInlayJoinAreaBottom, unitInlayJoinButton, unitInlayLeftGuide,
          unitInlayMember, unitInlayRightGuide, unitInlayTL, unitInlayUnitDetailsBottom,
          unitInlayUnitIcon, unitInlayUnitName);
    }
    // getResourceName maps the ID that broke out of the block to its readable name. A missing
    // unitInlayJoinButton gives a message ending in id/unitInlayJoinButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
