/*
 * Holds the views of the user status content layout under a FrameLayout root: a progress bar, a
 * no-updates text, progress layouts and text, a ViewSwitcher and a container for other views.
 * inflate builds R.layout.policy_card_user_status_content_layout and passes it to bind. bind
 * resolves seven children in a fixed order and builds the binding only when all of them exist. A
 * missing one raises a NullPointerException carrying that id's resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvelia.nfresponder.apis.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class UserStatusContentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar dynamicStatusProgressBar;

  @NonNull
  public final TextView noUserUpdatesTextView;

  @NonNull
  public final LinearLayout progressInfo;

  @NonNull
  public final LinearLayout progressLayout;

  @NonNull
  public final TextView progressTextView;

  @NonNull
  public final ViewSwitcher viewSwitcher;

  @NonNull
  public final LinearLayout viewsContainer;

  private UserStatusContentBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar dynamicStatusProgressBar, @NonNull TextView noUserUpdatesTextView,
      @NonNull LinearLayout progressInfo, @NonNull LinearLayout progressLayout,
      @NonNull TextView progressTextView, @NonNull ViewSwitcher viewSwitcher,
      @NonNull LinearLayout viewsContainer) {
    this.rootView = rootView;
    this.dynamicStatusProgressBar = dynamicStatusProgressBar;
    this.noUserUpdatesTextView = noUserUpdatesTextView;
    this.progressInfo = progressInfo;
    this.progressLayout = progressLayout;
    this.progressTextView = progressTextView;
    this.viewSwitcher = viewSwitcher;
    this.viewsContainer = viewsContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserStatusContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is passed false every time, so parent serves only for the root's layout params,
    // and any attach is done explicitly below.
    View root = inflater.inflate(R.layout.policy_card_user_status_content_layout, parent, false);
    // A true flag requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserStatusContentBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Each lookup stores its id before the null test, so a break leaves id at the first child not
    // found. Example: if progressLayout is missing, id is R.id.progressLayout, and
    // progressTextView, viewSwitcher and viewsContainer are skipped.
    missingId: {
      ProgressBar dynamicStatusProgressBar = ViewBindings.findChildViewById(rootView, id = R.id.dynamicStatusProgressBar);
      if (dynamicStatusProgressBar == null) {
        break missingId;
      }

      TextView noUserUpdatesTextView = ViewBindings.findChildViewById(rootView, id = R.id.noUserUpdatesTextView);
      if (noUserUpdatesTextView == null) {
        break missingId;
      }

      LinearLayout progressInfo = ViewBindings.findChildViewById(rootView, id = R.id.progressInfo);
      if (progressInfo == null) {
        break missingId;
      }

      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id = R.id.progressLayout);
      if (progressLayout == null) {
        break missingId;
      }

      TextView progressTextView = ViewBindings.findChildViewById(rootView, id = R.id.progressTextView);
      if (progressTextView == null) {
        break missingId;
      }

      ViewSwitcher viewSwitcher = ViewBindings.findChildViewById(rootView, id = R.id.viewSwitcher);
      if (viewSwitcher == null) {
        break missingId;
      }

      LinearLayout viewsContainer = ViewBindings.findChildViewById(rootView, id = R.id.viewsContainer);
      if (viewsContainer == null) {
        break missingId;
      }

      // Reached only after all seven children were found. The root is then cast to FrameLayout,
      // which fails with ClassCastException for any other root type.
      return new UserStatusContentBinding((FrameLayout) rootView, dynamicStatusProgressBar,
          noUserUpdatesTextView, progressInfo, progressLayout, progressTextView, viewSwitcher,
          viewsContainer);
    }
    // Converts id to its package:id/entry name, so the exception text identifies the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
