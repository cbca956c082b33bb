/*
 * Holds typed references to the views of a navigation section whose root is a LinearLayout: two
 * text views, a frame container with a RecyclerView, and a view-more text view. Instances come
 * only from the static bind, since the constructor is private. bind looks up each child by
 * resource id in a fixed order, stops at the first one not found, and throws with that id's
 * resource name. All fields are final and set once.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvelia.nfresponder.apis.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DynamicNavigationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bottomTextView;

  @NonNull
  public final FrameLayout dynamicNavigationListContainer;

  @NonNull
  public final RecyclerView dynamicNavigationRecyclerView;

  @NonNull
  public final TextView sectionViewMoreTextView;

  @NonNull
  public final TextView topTextView;

  private DynamicNavigationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bottomTextView, @NonNull FrameLayout dynamicNavigationListContainer,
      @NonNull RecyclerView dynamicNavigationRecyclerView,
      @NonNull TextView sectionViewMoreTextView, @NonNull TextView topTextView) {
    this.rootView = rootView;
    this.bottomTextView = bottomTextView;
    this.dynamicNavigationListContainer = dynamicNavigationListContainer;
    this.dynamicNavigationRecyclerView = dynamicNavigationRecyclerView;
    this.sectionViewMoreTextView = sectionViewMoreTextView;
    this.topTextView = topTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that was passed to bind, so callers can show or attach the
    // whole section through it.
    return rootView;
  }

  @NonNull
  public static DynamicNavigationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Each lookup stores its id in id before searching, so a break leaves id at the view that
    // failed. For example, if bottomTextView is found but dynamicNavigationListContainer is not,
    // the message names dynamicNavigationListContainer and the last three ids are never looked up.
    missingId: {
      id = R.id.bottomTextView;
      // ViewBindings.findChildViewById searches the descendants of rootView, not rootView itself,
      // and returns null when rootView is not a ViewGroup; a view with this id but another type
      // fails the cast with ClassCastException.
      TextView bottomTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (bottomTextView == null) {
        break missingId;
      }

      id = R.id.dynamicNavigationListContainer;
      FrameLayout dynamicNavigationListContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (dynamicNavigationListContainer == null) {
        break missingId;
      }

      id = R.id.dynamicNavigationRecyclerView;
      RecyclerView dynamicNavigationRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (dynamicNavigationRecyclerView == null) {
        break missingId;
      }

      id = R.id.sectionViewMoreTextView;
      TextView sectionViewMoreTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sectionViewMoreTextView == null) {
        break missingId;
      }

      id = R.id.topTextView;
      TextView topTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (topTextView == null) {
        break missingId;
      }

      return new DynamicNavigationBinding((LinearLayout) rootView, bottomTextView,
          dynamicNavigationListContainer, dynamicNavigationRecyclerView, sectionViewMoreTextView,
          topTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
