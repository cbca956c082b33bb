/*
 * Holds typed references to an incident type picker whose root is a LinearLayout. It covers a
 * close group with its image, an edit text and a list view inside a container, a select prompt,
 * and a progress area with a linear progress indicator and a loading image. inflate builds the
 * tree from incident_type_fragment_layout and passes its root to bind, and bind can also wrap a
 * tree that is already inflated. bind checks nine child ids in a fixed order and returns only when
 * all are found; otherwise it throws naming the first one that is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.calvelia.nfresponder.apis.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class IncidentTypeBinding2 implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout closeViewGroup;

  @NonNull
  public final ImageView incidentTypeCloseImageView;

  @NonNull
  public final LinearLayout incidentTypeContainer;

  @NonNull
  public final EditText incidentTypeEditText;

  @NonNull
  public final ListView incidentTypeListView;

  /**
   * LinearProgressIndicator comes from the Material Components library, so the layout must use
   * that widget class for this id or the cast in bind fails.
   */
  @NonNull
  public final LinearProgressIndicator incidentTypeProgress;

  @NonNull
  public final ImageView loadingIncidentTypeImageView;

  @NonNull
  public final RelativeLayout progressContainer;

  @NonNull
  public final TextView selectIncidentTypeTextView;

  private IncidentTypeBinding2(@NonNull LinearLayout rootView,
      @NonNull LinearLayout closeViewGroup, @NonNull ImageView incidentTypeCloseImageView,
      @NonNull LinearLayout incidentTypeContainer, @NonNull EditText incidentTypeEditText,
      @NonNull ListView incidentTypeListView,
      @NonNull LinearProgressIndicator incidentTypeProgress,
      @NonNull ImageView loadingIncidentTypeImageView, @NonNull RelativeLayout progressContainer,
      @NonNull TextView selectIncidentTypeTextView) {
    this.rootView = rootView;
    this.closeViewGroup = closeViewGroup;
    this.incidentTypeCloseImageView = incidentTypeCloseImageView;
    this.incidentTypeContainer = incidentTypeContainer;
    this.incidentTypeEditText = incidentTypeEditText;
    this.incidentTypeListView = incidentTypeListView;
    this.incidentTypeProgress = incidentTypeProgress;
    this.loadingIncidentTypeImageView = loadingIncidentTypeImageView;
    this.progressContainer = progressContainer;
    this.selectIncidentTypeTextView = selectIncidentTypeTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncidentTypeBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params but attach is false, so the returned view is the
    // layout root itself, which bind expects as rootView.
    View root = inflater.inflate(R.layout.incident_type_fragment_layout, parent, false);
    // A true attachToParent with a null parent fails in addView; callers that pass no parent must
    // pass false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncidentTypeBinding2 bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Example: if closeViewGroup and incidentTypeCloseImageView are found but
    // incidentTypeContainer is not, id is R.id.incidentTypeContainer at the break and the
    // remaining six lookups are skipped.
    missingId: {
      id = R.id.closeViewGroup;
      LinearLayout closeViewGroup = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (closeViewGroup == null) {
        break missingId;
      }

      id = R.id.incidentTypeCloseImageView;
      ImageView incidentTypeCloseImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (incidentTypeCloseImageView == null) {
        break missingId;
      }

      id = R.id.incidentTypeContainer;
      LinearLayout incidentTypeContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (incidentTypeContainer == null) {
        break missingId;
      }

      id = R.id.incidentTypeEditText;
      // Lookups search everything below rootView by id, so the edit text can sit at any depth
      // under the root, not only as a direct child.
      EditText incidentTypeEditText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (incidentTypeEditText == null) {
        break missingId;
      }

      id = R.id.incidentTypeListView;
      ListView incidentTypeListView = (ListView) ViewBindings.findChildViewById(rootView, id);
      if (incidentTypeListView == null) {
        break missingId;
      }

      id = R.id.incidentTypeProgress;
      LinearProgressIndicator incidentTypeProgress = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (incidentTypeProgress == null) {
        break missingId;
      }

      id = R.id.loadingIncidentTypeImageView;
      ImageView loadingIncidentTypeImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (loadingIncidentTypeImageView == null) {
        break missingId;
      }

      id = R.id.progressContainer;
      RelativeLayout progressContainer = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.selectIncidentTypeTextView;
      TextView selectIncidentTypeTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (selectIncidentTypeTextView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout last; a root of another type throws ClassCastException
      // only after all nine children have been found.
      return new IncidentTypeBinding2((LinearLayout) rootView, closeViewGroup,
          incidentTypeCloseImageView, incidentTypeContainer, incidentTypeEditText,
          incidentTypeListView, incidentTypeProgress, loadingIncidentTypeImageView,
          progressContainer, selectIncidentTypeTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins a fixed prefix with the id's resource name. The exception type is
    // NullPointerException, not an inflation error.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
