/*
 * Binds, and can inflate, a FrameLayout layout holding a ChipGroup and a HorizontalScrollView.
 * inflate builds reporter_breadcrumb_fragment_layout, optionally attaches it to the given parent,
 * and passes the new root to bind, which resolves both children by id or throws naming the first
 * missing one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.chip.ChipGroup;
import com.calvelia.nfresponder.apis.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ReporterBreadcrumbBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ChipGroup chipGroup;

  @NonNull
  public final HorizontalScrollView chipsHorizontalScrollView;

  private ReporterBreadcrumbBinding(@NonNull FrameLayout rootView, @NonNull ChipGroup chipGroup,
      @NonNull HorizontalScrollView chipsHorizontalScrollView) {
    this.rootView = rootView;
    this.chipGroup = chipGroup;
    this.chipsHorizontalScrollView = chipsHorizontalScrollView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReporterBreadcrumbBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.chipGroup;
      ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
      if (chipGroup == null) {
        break missingId;
      }

      id = R.id.chipsHorizontalScrollView;
      HorizontalScrollView chipsHorizontalScrollView = ViewBindings.findChildViewById(rootView, id);
      if (chipsHorizontalScrollView == null) {
        break missingId;
      }

      return new ReporterBreadcrumbBinding((FrameLayout) rootView, chipGroup,
          chipsHorizontalScrollView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * There is no one-argument overload here; callers always pass parent and attachToParent.
   */
  @NonNull
  public static ReporterBreadcrumbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is this layout's root, not the parent; the parent only
    // supplies layout params.
    View root = inflater.inflate(R.layout.reporter_breadcrumb_fragment_layout, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, because addView is called on it without
      // a check.
      parent.addView(root);
    }
    return bind(root);
  }
}
