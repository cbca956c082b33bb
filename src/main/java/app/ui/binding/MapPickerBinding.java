/*
 * Binds a map picker screen whose root is a ConstraintLayout to its apply-coordinate button. bind
 * looks the button up by id and throws naming that id if it is absent.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvelia.nfresponder.apis.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class MapPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton applyCoordinateButton;

  @NonNull
  public final ConstraintLayout container;

  private MapPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton applyCoordinateButton, @NonNull ConstraintLayout container) {
    this.rootView = rootView;
    this.applyCoordinateButton = applyCoordinateButton;
    this.container = container;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // The field applyCoordinateButton is filled from the id mapPickerApplyCoordinate.
      id = R.id.mapPickerApplyCoordinate;
      ImageButton applyCoordinateButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (applyCoordinateButton == null) {
        break missingId;
      }

      // container is the root itself, not a lookup, because findChildViewById only searches below
      // rootView; container and getRoot() therefore return the same object.
      ConstraintLayout container = (ConstraintLayout) rootView;

      return new MapPickerBinding((ConstraintLayout) rootView, applyCoordinateButton, container);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
