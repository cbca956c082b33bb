/*
 * Gives typed access to a search header: an auto-complete text field with a clear control, an
 * address details button and layout, an anchor view, and a header section bound through
 * IncidentTypeBinding. bind finds each child by ID in field order and throws naming the first
 * absent one. Two fields need no lookup of their own: reporterDynamicAddressContainer is the
 * LinearLayout root itself, and topHeaderSection wraps a found view in a second binding.
 */
package app.ui.binding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.calvelia.nfresponder.apis.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class SearchHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton addressResultDetailsImageView;

  @NonNull
  public final LinearLayout addressResultDetailsLayout;

  /**
   * Typed as plain View, so the lookup accepts whatever class the layout places at this ID.
   */
  @NonNull
  public final View anchorView;

  /**
   * Same object as the private root; it is set by a cast in bind, not by a lookup.
   */
  @NonNull
  public final LinearLayout reporterDynamicAddressContainer;

  @NonNull
  public final LinearLayout searchAutoCompleteLayout;

  @NonNull
  public final AutoCompleteTextView searchAutoCompleteTextView;

  @NonNull
  public final ImageView searchClearImageView;

  @NonNull
  public final LinearLayout searchClearLayout;

  @NonNull
  public final LinearLayout searchViewGroup;

  /**
   * A binding object, not a view, built by passing the view found at R.id.topHeaderSection to
   * IncidentTypeBinding.bind.
   */
  @NonNull
  public final IncidentTypeBinding topHeaderSection;

  private SearchHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton addressResultDetailsImageView,
      @NonNull LinearLayout addressResultDetailsLayout, @NonNull View anchorView,
      @NonNull LinearLayout reporterDynamicAddressContainer,
      @NonNull LinearLayout searchAutoCompleteLayout,
      @NonNull AutoCompleteTextView searchAutoCompleteTextView,
      @NonNull ImageView searchClearImageView, @NonNull LinearLayout searchClearLayout,
      @NonNull LinearLayout searchViewGroup, @NonNull IncidentTypeBinding topHeaderSection) {
    this.rootView = rootView;
    this.addressResultDetailsImageView = addressResultDetailsImageView;
    this.addressResultDetailsLayout = addressResultDetailsLayout;
    this.anchorView = anchorView;
    this.reporterDynamicAddressContainer = reporterDynamicAddressContainer;
    this.searchAutoCompleteLayout = searchAutoCompleteLayout;
    this.searchAutoCompleteTextView = searchAutoCompleteTextView;
    this.searchClearImageView = searchClearImageView;
    this.searchClearLayout = searchClearLayout;
    this.searchViewGroup = searchViewGroup;
    this.topHeaderSection = topHeaderSection;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchHeaderBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so a break leaves it on the first view that was not found.
    int id;
    missingId: {
      id = R.id.addressResultDetailsImageView;
      ImageButton addressResultDetailsImageView = ViewBindings.findChildViewById(rootView, id);
      if (addressResultDetailsImageView == null) {
        break missingId;
      }

      id = R.id.addressResultDetailsLayout;
      LinearLayout addressResultDetailsLayout = ViewBindings.findChildViewById(rootView, id);
      if (addressResultDetailsLayout == null) {
        break missingId;
      }

      id = R.id.anchorView;
      View anchorView = ViewBindings.findChildViewById(rootView, id);
      if (anchorView == null) {
        break missingId;
      }

      // The root view is itself the address container.
      LinearLayout reporterDynamicAddressContainer = (LinearLayout) rootView;

      // The root cast just above does not change id and cannot break, so lookups resume here; a
      // root that is not a LinearLayout fails with ClassCastException before this point.
      id = R.id.searchAutoCompleteLayout;
      LinearLayout searchAutoCompleteLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchAutoCompleteLayout == null) {
        break missingId;
      }

      id = R.id.searchAutoCompleteTextView;
      AutoCompleteTextView searchAutoCompleteTextView = ViewBindings.findChildViewById(rootView, id);
      if (searchAutoCompleteTextView == null) {
        break missingId;
      }

      id = R.id.searchClearImageView;
      ImageView searchClearImageView = ViewBindings.findChildViewById(rootView, id);
      if (searchClearImageView == null) {
        break missingId;
      }

      id = R.id.searchClearLayout;
      LinearLayout searchClearLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchClearLayout == null) {
        break missingId;
      }

      id = R.id.searchViewGroup;
      LinearLayout searchViewGroup = ViewBindings.findChildViewById(rootView, id);
      if (searchViewGroup == null) {
        break missingId;
      }

      id = R.id.topHeaderSection;
      // Looked up as a plain View because only its presence is checked here; its contents are
      // bound on the next line.
      View topHeaderSection = ViewBindings.findChildViewById(rootView, id);
      if (topHeaderSection == null) {
        break missingId;
      }
      // Runs only after this view is found. Whatever IncidentTypeBinding.bind throws passes
      // straight out of this method and is not turned into this class's missing-ID message.
      IncidentTypeBinding binding_topHeaderSection = IncidentTypeBinding.bind(topHeaderSection);

      // Every argument is non-null at this point, so all @NonNull fields hold.
      return new SearchHeaderBinding((LinearLayout) rootView, addressResultDetailsImageView, addressResultDetailsLayout, anchorView, reporterDynamicAddressContainer, searchAutoCompleteLayout, searchAutoCompleteTextView, searchClearImageView, searchClearLayout, searchViewGroup, binding_topHeaderSection);
    }
    // getResourceName gives the package:type/entry name of the ID that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
