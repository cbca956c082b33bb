/*
 * Gives typed access to the views of the asset lookup search layout, whose root ConstraintLayout
 * is also exposed as assetLookupSearchParent. inflate creates R.layout.asset_lookup_search and
 * always passes the result to bind. bind searches for eleven children by id in a fixed order and
 * builds the binding only when all of them are present. Otherwise it throws a NullPointerException
 * naming the first id it could not find, and any view after that id is never searched.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvelia.nfresponder.apis.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Every public field is final and is filled from the single tree handed to bind, so all of them
 * belong to the same layout instance.
 */
public final class AssetLookupSearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout assetLookupByLocationCloseContainer;

  @NonNull
  public final ImageView assetLookupByLocationCloseImageView;

  @NonNull
  public final ConstraintLayout assetLookupDetailsSearchBar;

  @NonNull
  public final ProgressBar assetLookupDetailsSearchSpinner;

  @NonNull
  public final SearchView assetLookupDetailsSearchView;

  @NonNull
  public final ImageButton assetLookupSearchAddButton;

  @NonNull
  public final ImageButton assetLookupSearchButton;

  @NonNull
  public final ListView assetLookupSearchList;

  @NonNull
  public final ConstraintLayout assetLookupSearchParent;

  @NonNull
  public final ViewSwitcher assetLookupViewSwitcher;

  @NonNull
  public final TextView assetsNearMeTextViewInactive;

  /**
   * A Compose host inside this view layout. bind only locates it and sets no content on it.
   */
  @NonNull
  public final ComposeView composeView;

  private AssetLookupSearchBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout assetLookupByLocationCloseContainer,
      @NonNull ImageView assetLookupByLocationCloseImageView,
      @NonNull ConstraintLayout assetLookupDetailsSearchBar,
      @NonNull ProgressBar assetLookupDetailsSearchSpinner,
      @NonNull SearchView assetLookupDetailsSearchView,
      @NonNull ImageButton assetLookupSearchAddButton, @NonNull ImageButton assetLookupSearchButton,
      @NonNull ListView assetLookupSearchList,
      @NonNull ConstraintLayout assetLookupSearchParent,
      @NonNull ViewSwitcher assetLookupViewSwitcher,
      @NonNull TextView assetsNearMeTextViewInactive, @NonNull ComposeView composeView) {
    this.rootView = rootView;
    this.assetLookupByLocationCloseContainer = assetLookupByLocationCloseContainer;
    this.assetLookupByLocationCloseImageView = assetLookupByLocationCloseImageView;
    this.assetLookupDetailsSearchBar = assetLookupDetailsSearchBar;
    this.assetLookupDetailsSearchSpinner = assetLookupDetailsSearchSpinner;
    this.assetLookupDetailsSearchView = assetLookupDetailsSearchView;
    this.assetLookupSearchAddButton = assetLookupSearchAddButton;
    this.assetLookupSearchButton = assetLookupSearchButton;
    this.assetLookupSearchList = assetLookupSearchList;
    this.assetLookupSearchParent = assetLookupSearchParent;
    this.assetLookupViewSwitcher = assetLookupViewSwitcher;
    this.assetsNearMeTextViewInactive = assetsNearMeTextViewInactive;
    this.composeView = composeView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * This is the only inflate overload here, so callers must pass parent and attachToParent; a null
   * parent with false gives a detached root.
   */
  @NonNull
  public static AssetLookupSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false at this call. parent only supplies layout params for the
    // root, and attaching happens below when requested.
    View root = inflater.inflate(R.layout.asset_lookup_search, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // The views are checked only after any attach, so a layout missing a required id throws with
    // the root already inside parent.
    return bind(root);
  }

  @NonNull
  public static AssetLookupSearchBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Each assignment to id comes before its null test, so breaking out of this block leaves id at
    // the failing lookup. Example: if the first seven views are found but assetLookupSearchList is
    // not, id holds R.id.assetLookupSearchList, and assetLookupViewSwitcher,
    // assetsNearMeTextViewInactive and composeView are never searched.
    missingId: {
      LinearLayout assetLookupByLocationCloseContainer = ViewBindings.findChildViewById(rootView, id = R.id.assetLookupByLocationCloseContainer);
      if (assetLookupByLocationCloseContainer == null) {
        break missingId;
      }

      ImageView assetLookupByLocationCloseImageView = ViewBindings.findChildViewById(rootView, id = R.id.assetLookupByLocationCloseImageView);
      if (assetLookupByLocationCloseImageView == null) {
        break missingId;
      }

      ConstraintLayout assetLookupDetailsSearchBar = ViewBindings.findChildViewById(rootView, id = R.id.assetLookupDetailsSearchBar);
      if (assetLookupDetailsSearchBar == null) {
        break missingId;
      }

      ProgressBar assetLookupDetailsSearchSpinner = ViewBindings.findChildViewById(rootView, id = R.id.assetLookupDetailsSearchSpinner);
      if (assetLookupDetailsSearchSpinner == null) {
        break missingId;
      }

      SearchView assetLookupDetailsSearchView = ViewBindings.findChildViewById(rootView, id = R.id.assetLookupDetailsSearchView);
      if (assetLookupDetailsSearchView == null) {
        break missingId;
      }

      ImageButton assetLookupSearchAddButton = ViewBindings.findChildViewById(rootView, id = R.id.assetLookupSearchAddButton);
      if (assetLookupSearchAddButton == null) {
        break missingId;
      }

      ImageButton assetLookupSearchButton = ViewBindings.findChildViewById(rootView, id = R.id.assetLookupSearchButton);
      if (assetLookupSearchButton == null) {
        break missingId;
      }

      ListView assetLookupSearchList = ViewBindings.findChildViewById(rootView, id = R.id.assetLookupSearchList);
      if (assetLookupSearchList == null) {
        break missingId;
      }

      // The root view itself is this parent layout, so it is cast instead of looked up and id
      // keeps its previous value. A root of another type fails with ClassCastException at this
      // line.
      ConstraintLayout assetLookupSearchParent = (ConstraintLayout) rootView;

      ViewSwitcher assetLookupViewSwitcher = ViewBindings.findChildViewById(rootView, id = R.id.assetLookupViewSwitcher);
      if (assetLookupViewSwitcher == null) {
        break missingId;
      }

      TextView assetsNearMeTextViewInactive = ViewBindings.findChildViewById(rootView, id = R.id.assetsNearMeTextViewInactive);
      if (assetsNearMeTextViewInactive == null) {
        break missingId;
      }

      ComposeView composeView = ViewBindings.findChildViewById(rootView, id = R.id.composeView);
      if (composeView == null) {
        break missingId;
      }

      // Runs only after all eleven lookups succeed. The same ConstraintLayout is passed as both
      // rootView and assetLookupSearchParent.
      return new AssetLookupSearchBinding((ConstraintLayout) rootView,
          assetLookupByLocationCloseContainer, assetLookupByLocationCloseImageView,
          assetLookupDetailsSearchBar, assetLookupDetailsSearchSpinner,
          assetLookupDetailsSearchView, assetLookupSearchAddButton, assetLookupSearchButton,
          assetLookupSearchList, assetLookupSearchParent, assetLookupViewSwitcher,
          assetsNearMeTextViewInactive, composeView);
    }
    // getResourceName turns the stored id into a readable package:id/entry name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
