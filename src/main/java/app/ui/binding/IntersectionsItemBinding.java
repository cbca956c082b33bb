/*
 * Binds a list row whose root is a ConstraintLayout to two text views, one for an address and one
 * for dates. bind looks them up by id and throws with the missing id's resource name if either is
 * absent.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvelia.nfresponder.apis.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class IntersectionsItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final TextView dates;

  private IntersectionsItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView address,
      @NonNull TextView dates) {
    this.rootView = rootView;
    this.address = address;
    this.dates = dates;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntersectionsItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // The field address maps to intersectionsItemAddress and dates maps to
      // intersectionsItemDates. If the address view is missing, the dates view is never looked up.
      id = R.id.intersectionsItemAddress;
      TextView address = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.intersectionsItemDates;
      TextView dates = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (dates == null) {
        break missingId;
      }

      // The cast to ConstraintLayout fails with ClassCastException if the row layout uses another
      // root type.
      return new IntersectionsItemBinding((ConstraintLayout) rootView, address, dates);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
