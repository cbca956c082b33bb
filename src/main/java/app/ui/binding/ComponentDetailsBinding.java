/*
 * Gives typed access to a details section made of six EditText fields inside a LinearLayout root.
 * This binding only binds an existing view: bind looks up the six fields by ID in order and throws
 * naming the first absent one. Otherwise it returns an instance whose detailsSectionLayout is the
 * root itself.
 */
package app.ui.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.calvelia.nfresponder.apis.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ComponentDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText component1EditText;

  @NonNull
  public final EditText component2EditText;

  @NonNull
  public final EditText component3EditText;

  @NonNull
  public final EditText component4EditText;

  @NonNull
  public final EditText component5EditText;

  @NonNull
  public final EditText component6EditText;

  /**
   * Holds the same object as the private root, so changes made through either reference affect one
   * view.
   */
  @NonNull
  public final LinearLayout detailsSectionLayout;

  private ComponentDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull EditText component1EditText, @NonNull EditText component2EditText,
      @NonNull EditText component3EditText, @NonNull EditText component4EditText,
      @NonNull EditText component5EditText, @NonNull EditText component6EditText,
      @NonNull LinearLayout detailsSectionLayout) {
    this.rootView = rootView;
    this.component1EditText = component1EditText;
    this.component2EditText = component2EditText;
    this.component3EditText = component3EditText;
    this.component4EditText = component4EditText;
    this.component5EditText = component5EditText;
    this.component6EditText = component6EditText;
    this.detailsSectionLayout = detailsSectionLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The view passed in must already contain all six IDs; nothing is inflated or attached here.
   */
  @NonNull
  public static ComponentDetailsBinding bind(@NonNull View rootView) {
    int id;
    // Only the six EditText lookups can break out of this block, leaving id on the first field
    // that was not found.
    missingId: {
      id = R.id.component1EditText;
      EditText component1EditText = ViewBindings.findChildViewById(rootView, id);
      if (component1EditText == null) {
        break missingId;
      }

      id = R.id.component2EditText;
      EditText component2EditText = ViewBindings.findChildViewById(rootView, id);
      if (component2EditText == null) {
        break missingId;
      }

      id = R.id.component3EditText;
      EditText component3EditText = ViewBindings.findChildViewById(rootView, id);
      if (component3EditText == null) {
        break missingId;
      }

      id = R.id.component4EditText;
      EditText component4EditText = ViewBindings.findChildViewById(rootView, id);
      if (component4EditText == null) {
        break missingId;
      }

      id = R.id.component5EditText;
      EditText component5EditText = ViewBindings.findChildViewById(rootView, id);
      if (component5EditText == null) {
        break missingId;
      }

      id = R.id.component6EditText;
      EditText component6EditText = ViewBindings.findChildViewById(rootView, id);
      if (component6EditText == null) {
        break missingId;
      }

      // The root view is itself the details section layout.
      LinearLayout detailsSectionLayout = (LinearLayout) rootView;

      // detailsSectionLayout comes from a cast of the root, not from a lookup, so it has no
      // missing-ID check. A root that is not a LinearLayout fails with ClassCastException after
      // the six lookups, not with the message below.
      return new ComponentDetailsBinding((LinearLayout) rootView, component1EditText, component2EditText, component3EditText, component4EditText, component5EditText, component6EditText, detailsSectionLayout);
    }
    // getResourceName turns the stored ID into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
