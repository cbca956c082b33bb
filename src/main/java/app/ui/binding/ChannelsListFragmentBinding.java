/*
 * Gives typed access to the channel list layout: a FrameLayout root holding a RecyclerView, an
 * empty-state group of container, icon and text, and an extended floating action button. It
 * follows the same path as the channels screen binding. inflate creates the tree unattached, and
 * bind resolves the five child IDs in field order, throwing on the first one that is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.calvelia.nfresponder.apis.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ChannelsListFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout emptyStateContainer;

  @NonNull
  public final ImageView emptyStateIcon;

  @NonNull
  public final TextView emptyStateText;

  @NonNull
  public final ExtendedFloatingActionButton fabAdHoc;

  @NonNull
  public final RecyclerView recyclerView;

  private ChannelsListFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout emptyStateContainer, @NonNull ImageView emptyStateIcon,
      @NonNull TextView emptyStateText, @NonNull ExtendedFloatingActionButton fabAdHoc,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.emptyStateContainer = emptyStateContainer;
    this.emptyStateIcon = emptyStateIcon;
    this.emptyStateText = emptyStateText;
    this.fabAdHoc = fabAdHoc;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelsListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is this layout's root; attaching, if
    // requested, happens next and needs a non-null parent.
    View root = inflater.inflate(R.layout.channels_list_fragment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelsListFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the return and leaves id on the first ID that was not
    // found.
    missingId: {
      id = R.id.emptyStateContainer;
      LinearLayout emptyStateContainer = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateContainer == null) {
        break missingId;
      }

      id = R.id.emptyStateIcon;
      ImageView emptyStateIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateIcon == null) {
        break missingId;
      }

      id = R.id.emptyStateText;
      TextView emptyStateText = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateText == null) {
        break missingId;
      }

      // The resource ID is fab_ad_hoc while the field is fabAdHoc, so a search for one name will
      // not turn up the other.
      id = R.id.fab_ad_hoc;
      ExtendedFloatingActionButton fabAdHoc = ViewBindings.findChildViewById(rootView, id);
      if (fabAdHoc == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after all five lookups succeed; a root of another
      // class throws ClassCastException.
      return new ChannelsListFragmentBinding((FrameLayout) rootView, emptyStateContainer,
          emptyStateIcon, emptyStateText, fabAdHoc, recyclerView);
    }
    // Reached only by a break; id is the missing view's ID, which is turned into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
