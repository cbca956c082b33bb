/*
 * Binds a LinearLayout root to eight descendants: three LinearLayout groups, two image views and
 * three text views. bind looks each one up by id in a fixed order, casting it to the field's type,
 * and builds the binding only after all are found. It neither inflates nor changes any view;
 * callers read the public fields once bind returns.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calvelia.nfresponder.apis.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Every field is final and set once, so a binding keeps pointing at the same views even if the
 * tree is later rebuilt; a new layout needs a new bind call.
 */
public final class IncidentTypeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * backViewGroup, closeViewGroup and searchBackContainer are held as LinearLayout, so bind throws
   * ClassCastException if the layout puts those ids on another kind of view.
   */
  @NonNull
  public final LinearLayout backViewGroup;

  @NonNull
  public final LinearLayout closeViewGroup;

  @NonNull
  public final ImageView incidentTypeCloseImageView;

  @NonNull
  public final ImageView incidentTypeImageView;

  @NonNull
  public final TextView incidentTypeValueTextView;

  @NonNull
  public final TextView locationTitleTextView;

  @NonNull
  public final LinearLayout searchBackContainer;

  @NonNull
  public final TextView templateTypeTextView;

  private IncidentTypeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout backViewGroup, @NonNull LinearLayout closeViewGroup,
      @NonNull ImageView incidentTypeCloseImageView, @NonNull ImageView incidentTypeImageView,
      @NonNull TextView incidentTypeValueTextView, @NonNull TextView locationTitleTextView,
      @NonNull LinearLayout searchBackContainer, @NonNull TextView templateTypeTextView) {
    this.rootView = rootView;
    this.backViewGroup = backViewGroup;
    this.closeViewGroup = closeViewGroup;
    this.incidentTypeCloseImageView = incidentTypeCloseImageView;
    this.incidentTypeImageView = incidentTypeImageView;
    this.incidentTypeValueTextView = incidentTypeValueTextView;
    this.locationTitleTextView = locationTitleTextView;
    this.searchBackContainer = searchBackContainer;
    this.templateTypeTextView = templateTypeTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncidentTypeBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.backViewGroup;
      // The search covers the root's descendants, not the root itself, so giving the root this id
      // would not satisfy the lookup.
      LinearLayout backViewGroup = ViewBindings.findChildViewById(rootView, id);
      if (backViewGroup == null) {
        break missingId;
      }

      id = R.id.closeViewGroup;
      LinearLayout closeViewGroup = ViewBindings.findChildViewById(rootView, id);
      if (closeViewGroup == null) {
        break missingId;
      }

      id = R.id.incidentTypeCloseImageView;
      ImageView incidentTypeCloseImageView = ViewBindings.findChildViewById(rootView, id);
      if (incidentTypeCloseImageView == null) {
        break missingId;
      }

      id = R.id.incidentTypeImageView;
      ImageView incidentTypeImageView = ViewBindings.findChildViewById(rootView, id);
      if (incidentTypeImageView == null) {
        break missingId;
      }

      id = R.id.incidentTypeValueTextView;
      TextView incidentTypeValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (incidentTypeValueTextView == null) {
        break missingId;
      }

      id = R.id.locationTitleTextView;
      TextView locationTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (locationTitleTextView == null) {
        break missingId;
      }

      id = R.id.searchBackContainer;
      LinearLayout searchBackContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchBackContainer == null) {
        break missingId;
      }

      id = R.id.templateTypeTextView;
      TextView templateTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (templateTypeTextView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after all eight lookups; a root of another
      // ViewGroup type passes every lookup and then throws ClassCastException.
      return new IncidentTypeBinding((LinearLayout) rootView, backViewGroup, closeViewGroup,
          incidentTypeCloseImageView, incidentTypeImageView, incidentTypeValueTextView,
          locationTitleTextView, searchBackContainer, templateTypeTextView);
    }
    // With several views missing, only the first in lookup order is named; if closeViewGroup and
    // templateTypeTextView are both absent, the message names closeViewGroup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
