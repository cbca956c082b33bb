/*
 * Creates or attaches to the reporter location layout, whose root is a FrameLayout. It exposes
 * fifteen typed references: map, progress and title views, layout containers, and two nested
 * bindings for a details section and a search header. inflate builds the tree from
 * reporter_location_fragment_layout and passes its root to bind. bind resolves the children by ID
 * in a fixed order and aborts with a named error at the first one missing. The two nested bindings
 * are built partway through that order. Each one enforces its own children before the outer
 * lookups continue.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.calvelia.nfresponder.apis.R;

/**
 * All child references are public final fields. They are fixed when bind succeeds, and a partial
 * instance is never produced.
 */
public final class ReporterLocationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Despite its name, this field is typed as a plain FrameLayout. A child with this ID of another
   * view type would fail the typed assignment in bind.
   */
  @NonNull
  public final FrameLayout changeLocationProgress;

  /**
   * This field is a nested ComponentDetailsBinding rather than a view. It is built by
   * ComponentDetailsBinding.bind on the view found under detailsSection.
   */
  @NonNull
  public final ComponentDetailsBinding detailsSection;

  @NonNull
  public final TextView fixeAddressTitleTextView;

  @NonNull
  public final TextView fixeLocationTitleTextView;

  /**
   * This field is a nested SearchHeaderBinding, built from the view found under headerSection. Any
   * view that binding requires must also exist inside that section.
   */
  @NonNull
  public final SearchHeaderBinding headerSection;

  @NonNull
  public final LinearLayout incidentHeaderLayout;

  @NonNull
  public final ImageView loadingMapImageView;

  /**
   * This field uses the Material components progress indicator. The layout must therefore declare
   * that exact widget class, or a subclass of it, under locationProgress.
   */
  @NonNull
  public final LinearProgressIndicator locationProgress;

  @NonNull
  public final TextView locationTitleTextView;

  @NonNull
  public final FrameLayout mapContainerLayout;

  @NonNull
  public final LinearLayout parentLayout;

  /**
   * This field is typed as RelativeLayout, while changeLocationProgress is a FrameLayout. The two
   * progress-related containers are different view types.
   */
  @NonNull
  public final RelativeLayout progressContainer;

  @NonNull
  public final ImageView reporterCenterMapImageView;

  @NonNull
  public final LinearLayout reporterFixedAddressContainer;

  @NonNull
  public final TextView reporterLocationDoneTextView;

  /**
   * The constructor is private and receives only references that bind has already confirmed are
   * present. It keeps the root privately and exposes it through getRoot.
   */
  private ReporterLocationBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout changeLocationProgress, @NonNull ComponentDetailsBinding detailsSection,
      @NonNull TextView fixeAddressTitleTextView, @NonNull TextView fixeLocationTitleTextView,
      @NonNull SearchHeaderBinding headerSection, @NonNull LinearLayout incidentHeaderLayout,
      @NonNull ImageView loadingMapImageView, @NonNull LinearProgressIndicator locationProgress,
      @NonNull TextView locationTitleTextView, @NonNull FrameLayout mapContainerLayout,
      @NonNull LinearLayout parentLayout, @NonNull RelativeLayout progressContainer,
      @NonNull ImageView reporterCenterMapImageView,
      @NonNull LinearLayout reporterFixedAddressContainer,
      @NonNull TextView reporterLocationDoneTextView) {
    this.rootView = rootView;
    this.changeLocationProgress = changeLocationProgress;
    this.detailsSection = detailsSection;
    this.fixeAddressTitleTextView = fixeAddressTitleTextView;
    this.fixeLocationTitleTextView = fixeLocationTitleTextView;
    this.headerSection = headerSection;
    this.incidentHeaderLayout = incidentHeaderLayout;
    this.loadingMapImageView = loadingMapImageView;
    this.locationProgress = locationProgress;
    this.locationTitleTextView = locationTitleTextView;
    this.mapContainerLayout = mapContainerLayout;
    this.parentLayout = parentLayout;
    this.progressContainer = progressContainer;
    this.reporterCenterMapImageView = reporterCenterMapImageView;
    this.reporterFixedAddressContainer = reporterFixedAddressContainer;
    this.reporterLocationDoneTextView = reporterLocationDoneTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * attachToRoot is always false during inflation, so parent only supplies layout parameters. The
   * root is added manually afterwards when attachToParent is true, which needs a non-null parent
   * or addView throws NullPointerException.
   */
  @NonNull
  public static ReporterLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.reporter_location_fragment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so a missing child can throw while the root is already a
    // child of parent.
    return bind(root);
  }

  /**
   * The order of lookups decides which ID is reported when several are absent. For example, if
   * both locationTitleTextView and parentLayout were missing, only locationTitleTextView would be
   * named, because it is checked first.
   */
  @NonNull
  public static ReporterLocationBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its ID, which the exception then names.
    int id;
    missingId: {
      id = R.id.changeLocationProgress;
      FrameLayout changeLocationProgress = ViewBindings.findChildViewById(rootView, id);
      if (changeLocationProgress == null) {
        break missingId;
      }

      id = R.id.detailsSection;
      View detailsSection = ViewBindings.findChildViewById(rootView, id);
      if (detailsSection == null) {
        break missingId;
      }
      // The details section is bound immediately, before the remaining thirteen lookups. An
      // exception raised inside ComponentDetailsBinding.bind escapes uncaught and pre-empts all
      // later checks.
      ComponentDetailsBinding binding_detailsSection = ComponentDetailsBinding.bind(detailsSection);

      id = R.id.fixeAddressTitleTextView;
      TextView fixeAddressTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (fixeAddressTitleTextView == null) {
        break missingId;
      }

      id = R.id.fixeLocationTitleTextView;
      TextView fixeLocationTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (fixeLocationTitleTextView == null) {
        break missingId;
      }

      id = R.id.headerSection;
      View headerSection = ViewBindings.findChildViewById(rootView, id);
      if (headerSection == null) {
        break missingId;
      }
      // The header section is bound only after the details section and the two title views have
      // been found. Any failure inside SearchHeaderBinding.bind propagates from here.
      SearchHeaderBinding binding_headerSection = SearchHeaderBinding.bind(headerSection);

      id = R.id.incidentHeaderLayout;
      LinearLayout incidentHeaderLayout = ViewBindings.findChildViewById(rootView, id);
      if (incidentHeaderLayout == null) {
        break missingId;
      }

      id = R.id.loadingMapImageView;
      ImageView loadingMapImageView = ViewBindings.findChildViewById(rootView, id);
      if (loadingMapImageView == null) {
        break missingId;
      }

      id = R.id.locationProgress;
      LinearProgressIndicator locationProgress = ViewBindings.findChildViewById(rootView, id);
      if (locationProgress == null) {
        break missingId;
      }

      id = R.id.locationTitleTextView;
      TextView locationTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (locationTitleTextView == null) {
        break missingId;
      }

      id = R.id.mapContainerLayout;
      FrameLayout mapContainerLayout = ViewBindings.findChildViewById(rootView, id);
      if (mapContainerLayout == null) {
        break missingId;
      }

      id = R.id.parentLayout;
      LinearLayout parentLayout = ViewBindings.findChildViewById(rootView, id);
      if (parentLayout == null) {
        break missingId;
      }

      id = R.id.progressContainer;
      RelativeLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.reporterCenterMapImageView;
      ImageView reporterCenterMapImageView = ViewBindings.findChildViewById(rootView, id);
      if (reporterCenterMapImageView == null) {
        break missingId;
      }

      id = R.id.reporterFixedAddressContainer;
      LinearLayout reporterFixedAddressContainer = ViewBindings.findChildViewById(rootView, id);
      if (reporterFixedAddressContainer == null) {
        break missingId;
      }

      id = R.id.reporterLocationDoneTextView;
      TextView reporterLocationDoneTextView = ViewBindings.findChildViewById(rootView, id);
      if (reporterLocationDoneTextView == null) {
        break missingId;
      }

      // The root must be a FrameLayout. This cast runs only when every lookup has passed, so a
      // wrong root type surfaces as ClassCastException.
      return new ReporterLocationBinding((FrameLayout) rootView, changeLocationProgress,
          binding_detailsSection, fixeAddressTitleTextView, fixeLocationTitleTextView,
          binding_headerSection, incidentHeaderLayout, loadingMapImageView, locationProgress,
          locationTitleTextView, mapContainerLayout, parentLayout, progressContainer,
          reporterCenterMapImageView, reporterFixedAddressContainer, reporterLocationDoneTextView);
    }
    // id still holds the ID that broke out of the block. A missing reporterLocationDoneTextView,
    // the last check, would give a message ending in id/reporterLocationDoneTextView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
