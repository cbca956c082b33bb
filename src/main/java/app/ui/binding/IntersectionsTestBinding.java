/*
 * Gives typed access to a test screen whose root is a ConstraintLayout. It holds a guideline, a
 * radio group with two radio buttons for choosing a mode, refresh, share-database and fake almanac
 * buttons, a busy progress bar and a RecyclerView list. Two inflate overloads build the tree from
 * intersections_test_layout and both end in bind; the one-argument form passes no parent and no
 * attachment. bind resolves nine child ids in a fixed order and throws naming the first one that
 * is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import com.calvelia.nfresponder.apis.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class IntersectionsTestBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A Guideline only positions other views, yet it is still a required view: removing its id from
   * the layout makes bind throw.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final Button intersectionsTestFakeAlmanacButton;

  /**
   * The list is a RecyclerView even though the field name ends in ListContainer; the layout must
   * declare that class for this id or the cast in bind fails.
   */
  @NonNull
  public final RecyclerView intersectionsTestListContainer;

  @NonNull
  public final RadioGroup intersectionsTestMode;

  /**
   * Both radio buttons are looked up by id on their own, separately from intersectionsTestMode;
   * bind does not check that they sit inside that group.
   */
  @NonNull
  public final RadioButton intersectionsTestRBDisplayLocations;

  @NonNull
  public final RadioButton intersectionsTestRBIntersections;

  @NonNull
  public final Button intersectionsTestRefresh;

  @NonNull
  public final ProgressBar intersectionsTestRefreshBusy;

  @NonNull
  public final Button intersectionsTestShareDatabase;

  private IntersectionsTestBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline guideline,
      @NonNull Button intersectionsTestFakeAlmanacButton,
      @NonNull RecyclerView intersectionsTestListContainer,
      @NonNull RadioGroup intersectionsTestMode,
      @NonNull RadioButton intersectionsTestRBDisplayLocations,
      @NonNull RadioButton intersectionsTestRBIntersections,
      @NonNull Button intersectionsTestRefresh,
      @NonNull ProgressBar intersectionsTestRefreshBusy,
      @NonNull Button intersectionsTestShareDatabase) {
    this.rootView = rootView;
    this.guideline = guideline;
    this.intersectionsTestFakeAlmanacButton = intersectionsTestFakeAlmanacButton;
    this.intersectionsTestListContainer = intersectionsTestListContainer;
    this.intersectionsTestMode = intersectionsTestMode;
    this.intersectionsTestRBDisplayLocations = intersectionsTestRBDisplayLocations;
    this.intersectionsTestRBIntersections = intersectionsTestRBIntersections;
    this.intersectionsTestRefresh = intersectionsTestRefresh;
    this.intersectionsTestRefreshBusy = intersectionsTestRefreshBusy;
    this.intersectionsTestShareDatabase = intersectionsTestShareDatabase;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntersectionsTestBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root gets no layout params from a parent, and attachToParent
    // false keeps the null parent from ever reaching addView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IntersectionsTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root rather than the parent, and that root is
    // the view bind needs.
    View root = inflater.inflate(R.layout.intersections_test_layout, parent, false);
    // Passing true with a null parent fails in addView, so attaching needs a real parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IntersectionsTestBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Example: if the guideline, the fake almanac button and the list are found but the radio
    // group is missing, id is R.id.intersectionsTestMode at the break and the five later ids go
    // unchecked.
    missingId: {
      id = R.id.guideline;
      Guideline guideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.intersectionsTestFakeAlmanacButton;
      Button intersectionsTestFakeAlmanacButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (intersectionsTestFakeAlmanacButton == null) {
        break missingId;
      }

      id = R.id.intersectionsTestListContainer;
      RecyclerView intersectionsTestListContainer = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (intersectionsTestListContainer == null) {
        break missingId;
      }

      id = R.id.intersectionsTestMode;
      RadioGroup intersectionsTestMode = (RadioGroup) ViewBindings.findChildViewById(rootView, id);
      if (intersectionsTestMode == null) {
        break missingId;
      }

      id = R.id.intersectionsTestRBDisplayLocations;
      RadioButton intersectionsTestRBDisplayLocations = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (intersectionsTestRBDisplayLocations == null) {
        break missingId;
      }

      id = R.id.intersectionsTestRBIntersections;
      RadioButton intersectionsTestRBIntersections = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (intersectionsTestRBIntersections == null) {
        break missingId;
      }

      id = R.id.intersectionsTestRefresh;
      Button intersectionsTestRefresh = (Button) ViewBindings.findChildViewById(rootView, id);
      if (intersectionsTestRefresh == null) {
        break missingId;
      }

      id = R.id.intersectionsTestRefreshBusy;
      ProgressBar intersectionsTestRefreshBusy = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (intersectionsTestRefreshBusy == null) {
        break missingId;
      }

      id = R.id.intersectionsTestShareDatabase;
      Button intersectionsTestShareDatabase = (Button) ViewBindings.findChildViewById(rootView, id);
      if (intersectionsTestShareDatabase == null) {
        break missingId;
      }

      // All nine children are known to exist before the root is cast; a root other than
      // ConstraintLayout then throws ClassCastException instead of the missing-view message.
      return new IntersectionsTestBinding((ConstraintLayout) rootView, guideline,
          intersectionsTestFakeAlmanacButton, intersectionsTestListContainer,
          intersectionsTestMode, intersectionsTestRBDisplayLocations,
          intersectionsTestRBIntersections, intersectionsTestRefresh,
          intersectionsTestRefreshBusy, intersectionsTestShareDatabase);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
