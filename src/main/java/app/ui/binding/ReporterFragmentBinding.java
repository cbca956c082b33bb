/*
 * Binds, and can inflate, reporter_fragment_layout: a FrameLayout root with a breadcrumb
 * container, a child fragment container, a progress container with a linear progress indicator, a
 * ViewPager2 and an included navigation bar. The included bar is not held as a view: bind finds
 * its root by id, delegates to ReporterNavigationBinding.bind and stores that nested binding.
 * inflate inflates the layout, optionally adds it to a parent and then calls bind, so a caller
 * gets both bindings from one call.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.calvelia.nfresponder.apis.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ReporterFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A nested binding, not a View; its getRoot gives the included bar's root and its own fields
   * give the bar's controls.
   */
  @NonNull
  public final ReporterNavigationBinding bottomInclude;

  @NonNull
  public final FrameLayout breadcrumbContainer;

  @NonNull
  public final FrameLayout childFragmentLayout;

  @NonNull
  public final LinearProgressIndicator incidentTypeProgress;

  @NonNull
  public final FrameLayout progressContainer;

  @NonNull
  public final ViewPager2 reporterPager;

  private ReporterFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull ReporterNavigationBinding bottomInclude,
      @NonNull FrameLayout breadcrumbContainer, @NonNull FrameLayout childFragmentLayout,
      @NonNull LinearProgressIndicator incidentTypeProgress,
      @NonNull FrameLayout progressContainer, @NonNull ViewPager2 reporterPager) {
    this.rootView = rootView;
    this.bottomInclude = bottomInclude;
    this.breadcrumbContainer = breadcrumbContainer;
    this.childFragmentLayout = childFragmentLayout;
    this.incidentTypeProgress = incidentTypeProgress;
    this.progressContainer = progressContainer;
    this.reporterPager = reporterPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReporterFragmentBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.bottomInclude;
      // Found as a plain View, because ReporterNavigationBinding.bind below decides its type by
      // casting it to LinearLayout.
      View bottomInclude = ViewBindings.findChildViewById(rootView, id);
      if (bottomInclude == null) {
        break missingId;
      }
      // Runs before the remaining lookups, so a child missing inside the included bar throws from
      // the nested bind, naming the nested id, even if later ids here are also missing.
      ReporterNavigationBinding bindingBottomInclude = ReporterNavigationBinding.bind(bottomInclude);

      id = R.id.breadcrumbContainer;
      FrameLayout breadcrumbContainer = ViewBindings.findChildViewById(rootView, id);
      if (breadcrumbContainer == null) {
        break missingId;
      }

      id = R.id.childFragmentLayout;
      FrameLayout childFragmentLayout = ViewBindings.findChildViewById(rootView, id);
      if (childFragmentLayout == null) {
        break missingId;
      }

      id = R.id.incidentTypeProgress;
      LinearProgressIndicator incidentTypeProgress = ViewBindings.findChildViewById(rootView, id);
      if (incidentTypeProgress == null) {
        break missingId;
      }

      id = R.id.progressContainer;
      FrameLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.reporterPager;
      ViewPager2 reporterPager = ViewBindings.findChildViewById(rootView, id);
      if (reporterPager == null) {
        break missingId;
      }

      // All five lookups here and the nested bind have succeeded; only the root cast to
      // FrameLayout can still fail.
      return new ReporterFragmentBinding((FrameLayout) rootView, bindingBottomInclude,
          breadcrumbContainer, childFragmentLayout, incidentTypeProgress, progressContainer,
          reporterPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static ReporterFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.reporter_fragment_layout, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }
}
