/*
 * Wraps an already inflated view holding an operation icon and its label, binding them along with
 * the root ConstraintLayout. bind finds the image first, casts the root, then finds the text, and
 * throws a NullPointerException naming the first absent ID.
 */
package ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * View binding for a layout holding an operation image and its text.
 */
public final class ImageTextOperationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageOperation;

  /**
   * Refers to the root itself, the same object that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final MobilistenTextView textOperation;

  private ImageTextOperationBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageOperation, @NonNull ConstraintLayout container,
      @NonNull MobilistenTextView textOperation) {
    this.rootView = rootView;
    this.imageOperation = imageOperation;
    this.container = container;
    this.textOperation = textOperation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageTextOperationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.image_operation;
      ImageView imageOperation = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageOperation == null) {
        break missingId;
      }

      // The cast sits between the two lookups, so a missing image is reported before a wrong root
      // type, while a wrong root type throws ClassCastException before the text is checked.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.text_operation;
      MobilistenTextView textOperation = (MobilistenTextView) ViewBindings.findChildViewById(rootView, id);
      if (textOperation == null) {
        break missingId;
      }

      return new ImageTextOperationBinding((ConstraintLayout) rootView, imageOperation, container,
          textOperation);
    }
    // Reached only through a break, when id holds the ID of the view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
