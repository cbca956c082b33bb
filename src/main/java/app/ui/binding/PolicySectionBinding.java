/*
 * Binds the views of a policy section: a header ViewSwitcher, a RecyclerView for the content, a
 * ProgressBar and a title TextView, all under a FrameLayout root. No inflate method is offered, so
 * a caller must inflate the layout and hand its root to bind. bind builds the binding only when
 * all four children are found, and otherwise throws naming the first missing id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvelia.nfresponder.apis.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PolicySectionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ViewSwitcher headerViewSwitcher;

  @NonNull
  public final RecyclerView policyContentContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView sectionTitleTextView;

  private PolicySectionBinding(@NonNull FrameLayout rootView,
      @NonNull ViewSwitcher headerViewSwitcher,
      @NonNull RecyclerView policyContentContainer, @NonNull ProgressBar progressBar,
      @NonNull TextView sectionTitleTextView) {
    this.rootView = rootView;
    this.headerViewSwitcher = headerViewSwitcher;
    this.policyContentContainer = policyContentContainer;
    this.progressBar = progressBar;
    this.sectionTitleTextView = sectionTitleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PolicySectionBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Lookups run in field order and stop at the first miss. Example: if headerViewSwitcher and
    // policyContentContainer are found but progressBar is not, id stays R.id.progressBar and
    // sectionTitleTextView is never searched.
    missingId: {
      ViewSwitcher headerViewSwitcher = ViewBindings.findChildViewById(rootView, id = R.id.headerViewSwitcher);
      if (headerViewSwitcher == null) {
        break missingId;
      }

      RecyclerView policyContentContainer = ViewBindings.findChildViewById(rootView, id = R.id.policyContentContainer);
      if (policyContentContainer == null) {
        break missingId;
      }

      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id = R.id.progressBar);
      if (progressBar == null) {
        break missingId;
      }

      TextView sectionTitleTextView = ViewBindings.findChildViewById(rootView, id = R.id.sectionTitleTextView);
      if (sectionTitleTextView == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException even after every
      // child was found.
      return new PolicySectionBinding((FrameLayout) rootView, headerViewSwitcher,
          policyContentContainer, progressBar, sectionTitleTextView);
    }
    // The resource name is used so the message names the view, for example an entry ending in
    // id/progressBar, rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
