/*
 * Binds an already inflated layout with a drag handle view and a RecyclerView of message
 * operations under a ConstraintLayout root. bind looks up both children, then casts the root, and
 * only then builds the binding.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * View binding for a layout with a drag handle and a list of message operations.
 */
public final class MessageOperationsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View dragHandle;

  @NonNull
  public final RecyclerView recyclerViewMessageOperations;

  private MessageOperationsBinding(@NonNull ConstraintLayout rootView,
      @NonNull View dragHandle,
      @NonNull RecyclerView recyclerViewMessageOperations) {
    this.rootView = rootView;
    this.dragHandle = dragHandle;
    this.recyclerViewMessageOperations = recyclerViewMessageOperations;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageOperationsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.dragger;
      // The handle's ID is dragger; it is kept as a plain View with no cast.
      View dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.recycler_view_message_operations;
      RecyclerView recyclerViewMessageOperations = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewMessageOperations == null) {
        break missingId;
      }

      // Cast after both lookups, so a missing child is reported by NullPointerException before a
      // root of the wrong type raises ClassCastException.
      ConstraintLayout rootVeiw = (ConstraintLayout) rootView;

      return new MessageOperationsBinding(rootVeiw, dragHandle,
          recyclerViewMessageOperations);
    }
    // id holds whichever of the two IDs was last set before the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
