/*
 * Holds direct references to the views of a scrolling user-details layout: two caption grids, a
 * busy indicator, an avatar, caption and value text views for email, location, phone, status and
 * user policy, plus a policy indicator and a status icon. A caller passes an already inflated
 * layout root to bind, which resolves each child by its id, and then reads the public fields
 * instead of searching the tree again. Instances come only from bind, since the constructor is
 * private, and every reference is fixed once built. A missing child aborts binding with a
 * NullPointerException that names that child's resource.
 */
package app.ui.binding;

import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calvelia.nfresponder.apis.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Unlike BrowserActivityBinding, this class has no inflate method, so callers inflate the layout
 * themselves and hand its root to bind.
 */
public final class AssetLookupUserBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * First id checked by bind, so a root lacking every child reports this one.
   */
  @NonNull
  public final GridLayout GridLayoutCaption1;

  @NonNull
  public final GridLayout GridLayoutCaption2;

  /**
   * Bound like any other child; nothing in this class changes its visibility.
   */
  @NonNull
  public final ProgressBar assetLookupUserBusy;

  @NonNull
  public final ImageView assetLookupUserDetailsAvatar;

  @NonNull
  public final TextView assetLookupUserDetailsEmailCaption;

  @NonNull
  public final TextView assetLookupUserDetailsEmailText;

  @NonNull
  public final TextView assetLookupUserDetailsLocationCaption;

  @NonNull
  public final TextView assetLookupUserDetailsLocationText;

  @NonNull
  public final TextView assetLookupUserDetailsPhoneCaption;

  @NonNull
  public final TextView assetLookupUserDetailsPhoneText;

  @NonNull
  public final ImageView assetLookupUserDetailsPolicyIndicator;

  @NonNull
  public final TextView assetLookupUserDetailsStatusCaption;

  @NonNull
  public final ImageView assetLookupUserDetailsStatusIcon;

  @NonNull
  public final TextView assetLookupUserDetailsUserPolicyCaption;

  /**
   * Last id checked by bind: the constructor is reached only if this lookup and all fourteen
   * earlier ones succeed.
   */
  @NonNull
  public final TextView assetLookupUserDetailsUserPolicyNameText;

  private AssetLookupUserBinding(@NonNull ScrollView rootView,
      @NonNull GridLayout GridLayoutCaption1,
      @NonNull GridLayout GridLayoutCaption2,
      @NonNull ProgressBar assetLookupUserBusy, @NonNull ImageView assetLookupUserDetailsAvatar,
      @NonNull TextView assetLookupUserDetailsEmailCaption,
      @NonNull TextView assetLookupUserDetailsEmailText,
      @NonNull TextView assetLookupUserDetailsLocationCaption,
      @NonNull TextView assetLookupUserDetailsLocationText,
      @NonNull TextView assetLookupUserDetailsPhoneCaption,
      @NonNull TextView assetLookupUserDetailsPhoneText,
      @NonNull ImageView assetLookupUserDetailsPolicyIndicator,
      @NonNull TextView assetLookupUserDetailsStatusCaption,
      @NonNull ImageView assetLookupUserDetailsStatusIcon,
      @NonNull TextView assetLookupUserDetailsUserPolicyCaption,
      @NonNull TextView assetLookupUserDetailsUserPolicyNameText) {
    this.rootView = rootView;
    this.GridLayoutCaption1 = GridLayoutCaption1;
    this.GridLayoutCaption2 = GridLayoutCaption2;
    this.assetLookupUserBusy = assetLookupUserBusy;
    this.assetLookupUserDetailsAvatar = assetLookupUserDetailsAvatar;
    this.assetLookupUserDetailsEmailCaption = assetLookupUserDetailsEmailCaption;
    this.assetLookupUserDetailsEmailText = assetLookupUserDetailsEmailText;
    this.assetLookupUserDetailsLocationCaption = assetLookupUserDetailsLocationCaption;
    this.assetLookupUserDetailsLocationText = assetLookupUserDetailsLocationText;
    this.assetLookupUserDetailsPhoneCaption = assetLookupUserDetailsPhoneCaption;
    this.assetLookupUserDetailsPhoneText = assetLookupUserDetailsPhoneText;
    this.assetLookupUserDetailsPolicyIndicator = assetLookupUserDetailsPolicyIndicator;
    this.assetLookupUserDetailsStatusCaption = assetLookupUserDetailsStatusCaption;
    this.assetLookupUserDetailsStatusIcon = assetLookupUserDetailsStatusIcon;
    this.assetLookupUserDetailsUserPolicyCaption = assetLookupUserDetailsUserPolicyCaption;
    this.assetLookupUserDetailsUserPolicyNameText = assetLookupUserDetailsUserPolicyNameText;
  }

  /**
   * Returns the same object passed to bind, narrowed from View so callers need no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Checks each required id in a fixed order and stops at the first one whose result from ViewBindings.findChildViewById is
   * null. Only that id is reported, even when several views are absent. The root itself is never
   * looked up: it must be a ScrollView, or the cast in the return throws ClassCastException.
   */
  @NonNull
  public static AssetLookupUserBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the exception.
    int id;
    // Each failed lookup breaks out of this labeled block to the exception code below, while full
    // success returns from inside it, so reaching the code after the block means a lookup failed.
    missingId: {
      id = R.id.GridLayoutCaption1;
      // findChildViewById is generic in its return type, so this assignment casts the found view
      // to GridLayout; a view with this id but another class throws ClassCastException here
      // instead of giving null.
      GridLayout GridLayoutCaption1 = ViewBindings.findChildViewById(rootView, id);
      if (GridLayoutCaption1 == null) {
        break missingId;
      }

      id = R.id.GridLayoutCaption2;
      GridLayout GridLayoutCaption2 = ViewBindings.findChildViewById(rootView, id);
      if (GridLayoutCaption2 == null) {
        break missingId;
      }

      id = R.id.assetLookupUserBusy;
      ProgressBar assetLookupUserBusy = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupUserBusy == null) {
        break missingId;
      }

      id = R.id.assetLookupUserDetailsAvatar;
      ImageView assetLookupUserDetailsAvatar = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupUserDetailsAvatar == null) {
        break missingId;
      }

      id = R.id.assetLookupUserDetailsEmailCaption;
      TextView assetLookupUserDetailsEmailCaption = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupUserDetailsEmailCaption == null) {
        break missingId;
      }

      id = R.id.assetLookupUserDetailsEmailText;
      TextView assetLookupUserDetailsEmailText = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupUserDetailsEmailText == null) {
        break missingId;
      }

      id = R.id.assetLookupUserDetailsLocationCaption;
      TextView assetLookupUserDetailsLocationCaption = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupUserDetailsLocationCaption == null) {
        break missingId;
      }

      id = R.id.assetLookupUserDetailsLocationText;
      TextView assetLookupUserDetailsLocationText = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupUserDetailsLocationText == null) {
        break missingId;
      }

      id = R.id.assetLookupUserDetailsPhoneCaption;
      TextView assetLookupUserDetailsPhoneCaption = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupUserDetailsPhoneCaption == null) {
        break missingId;
      }

      id = R.id.assetLookupUserDetailsPhoneText;
      TextView assetLookupUserDetailsPhoneText = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupUserDetailsPhoneText == null) {
        break missingId;
      }

      id = R.id.assetLookupUserDetailsPolicyIndicator;
      ImageView assetLookupUserDetailsPolicyIndicator = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupUserDetailsPolicyIndicator == null) {
        break missingId;
      }

      id = R.id.assetLookupUserDetailsStatusCaption;
      TextView assetLookupUserDetailsStatusCaption = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupUserDetailsStatusCaption == null) {
        break missingId;
      }

      id = R.id.assetLookupUserDetailsStatusIcon;
      ImageView assetLookupUserDetailsStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupUserDetailsStatusIcon == null) {
        break missingId;
      }

      id = R.id.assetLookupUserDetailsUserPolicyCaption;
      TextView assetLookupUserDetailsUserPolicyCaption = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupUserDetailsUserPolicyCaption == null) {
        break missingId;
      }

      id = R.id.assetLookupUserDetailsUserPolicyNameText;
      TextView assetLookupUserDetailsUserPolicyNameText = ViewBindings.findChildViewById(rootView, id);
      if (assetLookupUserDetailsUserPolicyNameText == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned views; the cast is the only check bind
      // makes on the root itself.
      return new AssetLookupUserBinding((ScrollView) rootView, GridLayoutCaption1,
          GridLayoutCaption2, assetLookupUserBusy,
          assetLookupUserDetailsAvatar, assetLookupUserDetailsEmailCaption,
          assetLookupUserDetailsEmailText, assetLookupUserDetailsLocationCaption,
          assetLookupUserDetailsLocationText, assetLookupUserDetailsPhoneCaption,
          assetLookupUserDetailsPhoneText, assetLookupUserDetailsPolicyIndicator,
          assetLookupUserDetailsStatusCaption, assetLookupUserDetailsStatusIcon,
          assetLookupUserDetailsUserPolicyCaption, assetLookupUserDetailsUserPolicyNameText);
    }
    // getResourceName returns the package:type/entry form, so a missing phone text view yields a
    // name ending in id/assetLookupUserDetailsPhoneText.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing is returned on failure, so a caller never receives a partly bound object; the
    // message is the fixed prefix followed by the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
