/*
 * Binds the navigation bar: a LinearLayout root holding two ViewSwitchers, next and send-report
 * text views, previous, call and start/stop live-stream image views, a live-stream group and a
 * progress bar. bind resolves ten children by id in a fixed order and also exposes the root a
 * second time as reporterNavigationContainer. ReporterFragmentBinding.bind calls this bind with
 * its included view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;

import com.calvelia.nfresponder.apis.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * There is no inflate method here, so a binding is only made from an already inflated root, as
 * ReporterFragmentBinding does for its included bar.
 */
public final class ReporterNavigationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind only stores the two switchers; which child each one shows is left to the code holding the
   * binding.
   */
  @NonNull
  public final ViewSwitcher navigationViewSwitcher;

  @NonNull
  public final TextView nextTextView;

  @NonNull
  public final ImageView prevImageView;

  @NonNull
  public final ImageView reporterCallImageView;

  @NonNull
  public final FrameLayout reporterLiveStreamViewGroup;

  @NonNull
  public final ProgressBar reporterLivestreamProgressBar;

  @NonNull
  public final ViewSwitcher reporterLivestreamViewSwitcher;

  /**
   * Any change made through this field is a change to the root returned by getRoot, since both
   * hold one object.
   */
  @NonNull
  public final LinearLayout reporterNavigationContainer;

  @NonNull
  public final ImageView reporterStartLiveStreamImageView;

  @NonNull
  public final ImageView reporterStopLiveStreamImageView;

  @NonNull
  public final TextView sendReportTextView;

  private ReporterNavigationBinding(@NonNull LinearLayout rootView,
      @NonNull ViewSwitcher navigationViewSwitcher, @NonNull TextView nextTextView,
      @NonNull ImageView prevImageView, @NonNull ImageView reporterCallImageView,
      @NonNull FrameLayout reporterLiveStreamViewGroup,
      @NonNull ProgressBar reporterLivestreamProgressBar,
      @NonNull ViewSwitcher reporterLivestreamViewSwitcher,
      @NonNull LinearLayout reporterNavigationContainer,
      @NonNull ImageView reporterStartLiveStreamImageView,
      @NonNull ImageView reporterStopLiveStreamImageView, @NonNull TextView sendReportTextView) {
    this.rootView = rootView;
    this.navigationViewSwitcher = navigationViewSwitcher;
    this.nextTextView = nextTextView;
    this.prevImageView = prevImageView;
    this.reporterCallImageView = reporterCallImageView;
    this.reporterLiveStreamViewGroup = reporterLiveStreamViewGroup;
    this.reporterLivestreamProgressBar = reporterLivestreamProgressBar;
    this.reporterLivestreamViewSwitcher = reporterLivestreamViewSwitcher;
    this.reporterNavigationContainer = reporterNavigationContainer;
    this.reporterStartLiveStreamImageView = reporterStartLiveStreamImageView;
    this.reporterStopLiveStreamImageView = reporterStopLiveStreamImageView;
    this.sendReportTextView = sendReportTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReporterNavigationBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the exception.
    int id;
    // The first missing id stops the chain: if prevImageView is absent, id holds its id at the
    // break and the seven later lookups never run.
    missingId: {
      id = R.id.navigationViewSwitcher;
      ViewSwitcher navigationViewSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (navigationViewSwitcher == null) {
        break missingId;
      }

      id = R.id.nextTextView;
      TextView nextTextView = ViewBindings.findChildViewById(rootView, id);
      if (nextTextView == null) {
        break missingId;
      }

      id = R.id.prevImageView;
      ImageView prevImageView = ViewBindings.findChildViewById(rootView, id);
      if (prevImageView == null) {
        break missingId;
      }

      id = R.id.reporterCallImageView;
      ImageView reporterCallImageView = ViewBindings.findChildViewById(rootView, id);
      if (reporterCallImageView == null) {
        break missingId;
      }

      id = R.id.reporterLiveStreamViewGroup;
      FrameLayout reporterLiveStreamViewGroup = ViewBindings.findChildViewById(rootView, id);
      if (reporterLiveStreamViewGroup == null) {
        break missingId;
      }

      id = R.id.reporterLivestreamProgressBar;
      ProgressBar reporterLivestreamProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (reporterLivestreamProgressBar == null) {
        break missingId;
      }

      id = R.id.reporterLivestreamViewSwitcher;
      ViewSwitcher reporterLivestreamViewSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (reporterLivestreamViewSwitcher == null) {
        break missingId;
      }

      // The navigation container is the root view itself.
      LinearLayout reporterNavigationContainer = (LinearLayout) rootView;

      // The root cast just above sits between lookups, so a root that is not a LinearLayout throws
      // ClassCastException after the first seven lookups succeed and before this one runs.
      id = R.id.reporterStartLiveStreamImageView;
      ImageView reporterStartLiveStreamImageView = ViewBindings.findChildViewById(rootView, id);
      if (reporterStartLiveStreamImageView == null) {
        break missingId;
      }

      id = R.id.reporterStopLiveStreamImageView;
      ImageView reporterStopLiveStreamImageView = ViewBindings.findChildViewById(rootView, id);
      if (reporterStopLiveStreamImageView == null) {
        break missingId;
      }

      id = R.id.sendReportTextView;
      TextView sendReportTextView = ViewBindings.findChildViewById(rootView, id);
      if (sendReportTextView == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as reporterNavigationContainer; this second cast
      // cannot fail because the earlier one succeeded.
      return new ReporterNavigationBinding((LinearLayout) rootView, navigationViewSwitcher,
          nextTextView, prevImageView, reporterCallImageView, reporterLiveStreamViewGroup,
          reporterLivestreamProgressBar, reporterLivestreamViewSwitcher, reporterNavigationContainer,
          reporterStartLiveStreamImageView, reporterStopLiveStreamImageView, sendReportTextView);
    }
    // When called from ReporterFragmentBinding, this message names the missing id inside the
    // included bar, and the exception passes through the outer bind uncaught.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
