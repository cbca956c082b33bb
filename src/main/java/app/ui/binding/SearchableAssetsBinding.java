/*
 * Creates or attaches to the searchable assets layout, whose root is a RelativeLayout. It exposes
 * typed references to its content area, its menu parts, a tab bar host with four tab text views,
 * and an action bar. inflate builds the tree from searchable_assets_framework and passes its root
 * to bind. bind resolves each child by ID and throws on the first one absent. One field,
 * assetLookupScreenAncestor, is not looked up at all: it is the root view itself, so it and
 * getRoot always return the same object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calvelia.nfresponder.apis.R;

/**
 * Every reference is final and set once by the private constructor. Because bind is the only
 * caller, an instance always holds a full set of non-null views.
 */
public final class SearchableAssetsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout assetLookupContentContainer;

  @NonNull
  public final ImageView assetLookupContentTextAvatar;

  @NonNull
  public final TextView assetLookupContentTextName;

  @NonNull
  public final LinearLayout assetLookupMenu;

  @NonNull
  public final ImageButton assetLookupMenuButton;

  @NonNull
  public final FrameLayout assetLookupMenuContainer;

  /**
   * This field holds the same object as rootView and getRoot. Changes made through either
   * reference affect one and the same view.
   */
  @NonNull
  public final RelativeLayout assetLookupScreenAncestor;

  @NonNull
  public final LinearLayout assetLookupTabBarHost;

  @NonNull
  public final TextView assetLookupTabDetails;

  @NonNull
  public final TextView assetLookupTabForms;

  @NonNull
  public final TextView assetLookupTabLog;

  @NonNull
  public final TextView assetLookupTabRelations;

  @NonNull
  public final RelativeLayout searchableAssetsActionBar;

  /**
   * The constructor is private so that bind alone decides when all references are complete.
   * rootView and assetLookupScreenAncestor arrive as the same view.
   */
  private SearchableAssetsBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout assetLookupContentContainer,
      @NonNull ImageView assetLookupContentTextAvatar,
      @NonNull TextView assetLookupContentTextName, @NonNull LinearLayout assetLookupMenu,
      @NonNull ImageButton assetLookupMenuButton, @NonNull FrameLayout assetLookupMenuContainer,
      @NonNull RelativeLayout assetLookupScreenAncestor,
      @NonNull LinearLayout assetLookupTabBarHost, @NonNull TextView assetLookupTabDetails,
      @NonNull TextView assetLookupTabForms, @NonNull TextView assetLookupTabLog,
      @NonNull TextView assetLookupTabRelations, @NonNull RelativeLayout searchableAssetsActionBar) {
    this.rootView = rootView;
    this.assetLookupContentContainer = assetLookupContentContainer;
    this.assetLookupContentTextAvatar = assetLookupContentTextAvatar;
    this.assetLookupContentTextName = assetLookupContentTextName;
    this.assetLookupMenu = assetLookupMenu;
    this.assetLookupMenuButton = assetLookupMenuButton;
    this.assetLookupMenuContainer = assetLookupMenuContainer;
    this.assetLookupScreenAncestor = assetLookupScreenAncestor;
    this.assetLookupTabBarHost = assetLookupTabBarHost;
    this.assetLookupTabDetails = assetLookupTabDetails;
    this.assetLookupTabForms = assetLookupTabForms;
    this.assetLookupTabLog = assetLookupTabLog;
    this.assetLookupTabRelations = assetLookupTabRelations;
    this.searchableAssetsActionBar = searchableAssetsActionBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflation passes attachToRoot as false and attaches the root manually only when attachToParent
   * is true. A null parent is allowed only when attachToParent is false, since parent.addView
   * would otherwise throw NullPointerException.
   */
  @NonNull
  public static SearchableAssetsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.searchable_assets_framework, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a failure to bind leaves the root already added to parent.
    return bind(root);
  }

  /**
   * Checks run in a fixed order, and only the first missing ID is reported. With both
   * assetLookupTabForms and assetLookupTabLog absent, the error names assetLookupTabForms.
   */
  @NonNull
  public static SearchableAssetsBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its ID, which the exception then names.
    int id;
    missingId: {
      id = R.id.assetLookupContentContainer;
      FrameLayout assetLookupContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupContentContainer == null) {
        break missingId;
      }

      id = R.id.assetLookupContentTextAvatar;
      ImageView assetLookupContentTextAvatar = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupContentTextAvatar == null) {
        break missingId;
      }

      id = R.id.assetLookupContentTextName;
      TextView assetLookupContentTextName = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupContentTextName == null) {
        break missingId;
      }

      id = R.id.assetLookupMenu;
      LinearLayout assetLookupMenu = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupMenu == null) {
        break missingId;
      }

      id = R.id.assetLookupMenuButton;
      ImageButton assetLookupMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupMenuButton == null) {
        break missingId;
      }

      id = R.id.assetLookupMenuContainer;
      FrameLayout assetLookupMenuContainer = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupMenuContainer == null) {
        break missingId;
      }

      // This field is taken directly from the root instead of searched for by ID, so it needs no
      // null check. The cast happens before the tab and action bar lookups. A root that is not a
      // RelativeLayout therefore throws ClassCastException here, and the later IDs are never
      // checked.
      RelativeLayout assetLookupScreenAncestor = (RelativeLayout) rootView;

      // The four tab text views are looked up separately from their host. Each tab must be a
      // TextView with its own ID somewhere under the root.
      id = R.id.assetLookupTabBarHost;
      LinearLayout assetLookupTabBarHost = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupTabBarHost == null) {
        break missingId;
      }

      id = R.id.assetLookupTabDetails;
      TextView assetLookupTabDetails = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupTabDetails == null) {
        break missingId;
      }

      id = R.id.assetLookupTabForms;
      TextView assetLookupTabForms = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupTabForms == null) {
        break missingId;
      }

      id = R.id.assetLookupTabLog;
      TextView assetLookupTabLog = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupTabLog == null) {
        break missingId;
      }

      id = R.id.assetLookupTabRelations;
      TextView assetLookupTabRelations = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupTabRelations == null) {
        break missingId;
      }

      id = R.id.searchableAssetsActionBar;
      RelativeLayout searchableAssetsActionBar = ViewBindings.findChildViewById(rootView, id);
      if (searchableAssetsActionBar == null) {
        break missingId;
      }

      // This cast repeats the one made for assetLookupScreenAncestor on the same object. By this
      // point it cannot fail, because the earlier cast already succeeded.
      return new SearchableAssetsBinding((RelativeLayout) rootView, assetLookupContentContainer,
          assetLookupContentTextAvatar, assetLookupContentTextName, assetLookupMenu,
          assetLookupMenuButton, assetLookupMenuContainer, assetLookupScreenAncestor,
          assetLookupTabBarHost, assetLookupTabDetails, assetLookupTabForms, assetLookupTabLog,
          assetLookupTabRelations, searchableAssetsActionBar);
    }
    // id holds the last ID assigned before the break. A missing searchableAssetsActionBar, the
    // final check, yields a message ending in id/searchableAssetsActionBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
