/*
 * Binds one list row whose root is a ConstraintLayout to its address text, date text and source
 * type image. bind looks each one up by id and throws with the id's resource name if one is
 * missing.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvelia.nfresponder.apis.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class IntersectionTestItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final TextView date;

  @NonNull
  public final ImageView sourceType;

  private IntersectionTestItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView address, @NonNull TextView date, @NonNull ImageView sourceType) {
    this.rootView = rootView;
    this.address = address;
    this.date = date;
    this.sourceType = sourceType;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntersectionTestItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // The field names are shorter than the ids: address comes from
      // intersectionTestLocationAddress, date from intersectionTestLocationDate and sourceType
      // from intersectionTestSourceType.
      id = R.id.intersectionTestLocationAddress;
      TextView address = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.intersectionTestLocationDate;
      TextView date = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.intersectionTestSourceType;
      ImageView sourceType = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (sourceType == null) {
        break missingId;
      }

      // Each call to bind looks all three views up again and builds a new object, so binding the
      // same row view twice gives two separate bindings over the same views.
      return new IntersectionTestItemBinding((ConstraintLayout) rootView, address, date,
          sourceType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
