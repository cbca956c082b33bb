/*
 * Wraps a status screen whose root is a FrameLayout and gives typed access to its progress bar and
 * progress text, a view switcher, a scroll view, a views container, a close button and the text
 * shown when there are no updates. inflate builds the tree from dynamic_status_layout and hands
 * its root to bind, and bind can also be called on a tree that is already inflated. bind resolves
 * ten child ids in a fixed order. It either returns a fully populated binding or throws naming the
 * first id it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvelia.nfresponder.apis.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DynamicStatusBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar dynamicStatusProgressBar;

  @NonNull
  public final TextView noUserUpdatesTextView;

  @NonNull
  public final LinearLayout progressInfo;

  @NonNull
  public final TextView progressTextView;

  @NonNull
  public final RelativeLayout progressView;

  @NonNull
  public final RelativeLayout roundedRectOff;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final ImageButton statusUpdateScreenClose;

  @NonNull
  public final ViewSwitcher viewSwitcher;

  @NonNull
  public final LinearLayout viewsContainer;

  private DynamicStatusBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar dynamicStatusProgressBar, @NonNull TextView noUserUpdatesTextView,
      @NonNull LinearLayout progressInfo, @NonNull TextView progressTextView,
      @NonNull RelativeLayout progressView, @NonNull RelativeLayout roundedRectOff,
      @NonNull ScrollView scrollView, @NonNull ImageButton statusUpdateScreenClose,
      @NonNull ViewSwitcher viewSwitcher, @NonNull LinearLayout viewsContainer) {
    this.rootView = rootView;
    this.dynamicStatusProgressBar = dynamicStatusProgressBar;
    this.noUserUpdatesTextView = noUserUpdatesTextView;
    this.progressInfo = progressInfo;
    this.progressTextView = progressTextView;
    this.progressView = progressView;
    this.roundedRectOff = roundedRectOff;
    this.scrollView = scrollView;
    this.statusUpdateScreenClose = statusUpdateScreenClose;
    this.viewSwitcher = viewSwitcher;
    this.viewsContainer = viewsContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DynamicStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params from it, and attach is false, so
    // the call returns the layout's own root rather than the parent; bind needs that root.
    View root = inflater.inflate(R.layout.dynamic_status_layout, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind throws if the inflated layout lacks any of the ten ids, so a layout change that drops
    // one of these views fails here, at inflation time.
    return bind(root);
  }

  @NonNull
  public static DynamicStatusBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Ids are tried in field order. If the progress bar and noUserUpdatesTextView are present but
    // progressInfo is absent, id holds R.id.progressInfo at the break and the seven later ids are
    // never searched.
    missingId: {
      id = R.id.dynamicStatusProgressBar;
      ProgressBar dynamicStatusProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (dynamicStatusProgressBar == null) {
        break missingId;
      }

      id = R.id.noUserUpdatesTextView;
      TextView noUserUpdatesTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (noUserUpdatesTextView == null) {
        break missingId;
      }

      id = R.id.progressInfo;
      LinearLayout progressInfo = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (progressInfo == null) {
        break missingId;
      }

      id = R.id.progressTextView;
      TextView progressTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (progressTextView == null) {
        break missingId;
      }

      id = R.id.progressView;
      RelativeLayout progressView = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      // The resource id is rounded_rect_off while the field is roundedRectOff; renaming the id in
      // the layout must be matched here.
      id = R.id.rounded_rect_off;
      RelativeLayout roundedRectOff = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (roundedRectOff == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.statusUpdateScreenClose;
      ImageButton statusUpdateScreenClose = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (statusUpdateScreenClose == null) {
        break missingId;
      }

      id = R.id.viewSwitcher;
      ViewSwitcher viewSwitcher = (ViewSwitcher) ViewBindings.findChildViewById(rootView, id);
      if (viewSwitcher == null) {
        break missingId;
      }

      id = R.id.viewsContainer;
      LinearLayout viewsContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (viewsContainer == null) {
        break missingId;
      }

      // The cast of rootView to FrameLayout happens only after every child is found, so a root of
      // another type with all children present fails with ClassCastException rather than the
      // missing-view message.
      return new DynamicStatusBinding((FrameLayout) rootView, dynamicStatusProgressBar,
          noUserUpdatesTextView, progressInfo, progressTextView, progressView, roundedRectOff,
          scrollView, statusUpdateScreenClose, viewSwitcher, viewsContainer);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message. The
    // exception is a NullPointerException, so callers that want to catch a missing view must catch
    // that type.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
