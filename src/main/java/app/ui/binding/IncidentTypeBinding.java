package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calvelia.nfresponder.apis.R;
import u6.a_2;
import u6.b_2;

/**
 * Binding for a layout with a LinearLayout root and eight required child views. All fields are
 * final and set once by the private constructor, which only bind calls.
 */
public final class IncidentTypeBinding implements a_2 {
  @NonNull
  private final LinearLayout rootView;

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

  /**
   * Checks the eight ids in sequence and stops at the first null result. When several views are
   * absent, the one earliest in this sequence is the one named.
   */
  @NonNull
  public static IncidentTypeBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.backViewGroup;
      LinearLayout backViewGroup = b_2.a(rootView, id);
      if (backViewGroup == null) {
        break missingId;
      }

      id = R.id.closeViewGroup;
      LinearLayout closeViewGroup = b_2.a(rootView, id);
      if (closeViewGroup == null) {
        break missingId;
      }

      id = R.id.incidentTypeCloseImageView;
      ImageView incidentTypeCloseImageView = b_2.a(rootView, id);
      if (incidentTypeCloseImageView == null) {
        break missingId;
      }

      id = R.id.incidentTypeImageView;
      ImageView incidentTypeImageView = b_2.a(rootView, id);
      if (incidentTypeImageView == null) {
        break missingId;
      }

      id = R.id.incidentTypeValueTextView;
      TextView incidentTypeValueTextView = b_2.a(rootView, id);
      if (incidentTypeValueTextView == null) {
        break missingId;
      }

      id = R.id.locationTitleTextView;
      TextView locationTitleTextView = b_2.a(rootView, id);
      if (locationTitleTextView == null) {
        break missingId;
      }

      id = R.id.searchBackContainer;
      LinearLayout searchBackContainer = b_2.a(rootView, id);
      if (searchBackContainer == null) {
        break missingId;
      }

      id = R.id.templateTypeTextView;
      TextView templateTypeTextView = b_2.a(rootView, id);
      if (templateTypeTextView == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The root cast here is the sole type check
      // on rootView.
      return new IncidentTypeBinding((LinearLayout) rootView, backViewGroup, closeViewGroup,
          incidentTypeCloseImageView, incidentTypeImageView, incidentTypeValueTextView,
          locationTitleTextView, searchBackContainer, templateTypeTextView);
    }
    // id still holds the id of the failing lookup, and getResourceName gives its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
