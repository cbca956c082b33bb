/*
 * Binds the dynamic_form_layout screen, whose FrameLayout root holds the form area, a records
 * RecyclerView, a camera container, a close control, a progress block with a
 * LinearProgressIndicator, and a nested form navigator. inflate creates the layout and passes its
 * root to bind. bind finds each child by ID in a fixed order, wraps the navigator view in its own
 * FormNavigationBinding, and only then calls the private constructor. A lookup that returns null
 * stops the chain, and bind throws a NullPointerException naming that ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.calvelia.nfresponder.apis.R;

/**
 * A view binding class for the layout {@code R.layout.dynamic_form_layout}.
 */
public final class DynamicFormLayoutBinding implements ViewBinding {
    /**
     * The root view of the bound layout.
     */
    @NonNull
    private final FrameLayout root;

    /**
     * The view with ID <code>cameraFragmentContainerLayout</code>.
     */
    @NonNull
    public final FrameLayout cameraContainer;

    /**
     * The view with ID <code>closeContainer</code>.
     */
    @NonNull
    public final LinearLayout closeContainer;

    /**
     * The view with ID <code>closeImageView</code>.
     */
    @NonNull
    public final ImageView closeImage;

    /**
     * The view with ID <code>contentContainer</code>.
     */
    @NonNull
    public final RelativeLayout contentContainer;

    /**
     * The view with ID <code>dynamicFormContainer</code>.
     */
    @NonNull
    public final FrameLayout dynamicFormContainer;

    /**
     * The view with ID <code>dynamicFormLayout</code>.
     */
    @NonNull
    public final LinearLayout dynamicFormLayout;

    /**
     * The view with ID <code>dynamicFormNavigator</code>.
     */
    @NonNull
    public final FormNavigationBinding dynamicFormNavigator;

    /**
     * The view with ID <code>dynamicRecordsRecyclerView</code>.
     */
    @NonNull
    public final RecyclerView recordsList;

    /**
     * The view with ID <code>incidentTypeProgress</code>.
     */
    @NonNull
    public final LinearProgressIndicator incidentTypeProgress;

    /**
     * The view with ID <code>loadingIncidentTypeImageView</code>.
     */
    @NonNull
    public final ImageView loadingImage;

    /**
     * The view with ID <code>progressContainer</code>.
     */
    @NonNull
    public final RelativeLayout progressContainer;

    /**
     * The view with ID <code>viewSwitcher</code>.
     */
    @NonNull
    public final FrameLayout viewSwitcher;

    /**
     * Takes the navigator as a nested binding rather than a raw view, so callers reach its
     * children through it; dynamicFormContainer is the same object as rootView.
     */
    private DynamicFormLayoutBinding(@NonNull FrameLayout rootView,
            @NonNull FrameLayout cameraFragmentContainerLayout, @NonNull LinearLayout closeContainer,
            @NonNull ImageView closeImageView, @NonNull RelativeLayout contentContainer,
            @NonNull FrameLayout dynamicFormContainer, @NonNull LinearLayout dynamicFormLayout,
            @NonNull FormNavigationBinding dynamicFormNavigator,
            @NonNull RecyclerView dynamicRecordsRecyclerView,
            @NonNull LinearProgressIndicator incidentTypeProgress,
            @NonNull ImageView loadingIncidentTypeImageView, @NonNull RelativeLayout progressContainer,
            @NonNull FrameLayout viewSwitcher) {
        // Every field is final and set only here, so a binding always reflects the views bind
        // found and never changes afterwards.
        root = rootView;
        cameraContainer = cameraFragmentContainerLayout;
        this.closeContainer = closeContainer;
        closeImage = closeImageView;
        this.contentContainer = contentContainer;
        this.dynamicFormContainer = dynamicFormContainer;
        this.dynamicFormLayout = dynamicFormLayout;
        // Holds the nested binding that bind built from the view found under
        // R.id.dynamicFormNavigator.
        this.dynamicFormNavigator = dynamicFormNavigator;
        recordsList = dynamicRecordsRecyclerView;
        this.incidentTypeProgress = incidentTypeProgress;
        loadingImage = loadingIncidentTypeImageView;
        this.progressContainer = progressContainer;
        this.viewSwitcher = viewSwitcher;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static DynamicFormLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the inflater returns the new FrameLayout itself; parent, if
        // given, only lends layout parameters. A true attachToParent with a null parent fails on
        // addView.
        View root = inflater.inflate(R.layout.dynamic_form_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DynamicFormLayoutBinding bind(@NonNull View rootView) {
        // Each lookup keeps its ID so that a missing view can be named in the exception.
        int id;
        // The lookups follow the constructor's parameter order; the first null breaks out with id
        // still set to that lookup, so later children are never searched.
        missingId: {
            id = R.id.cameraFragmentContainerLayout;
            FrameLayout cameraFragmentContainerLayout = ViewBindings.findChildViewById(rootView, id);
            if (cameraFragmentContainerLayout == null) {
                break missingId;
            }

            id = R.id.closeContainer;
            LinearLayout closeContainer = ViewBindings.findChildViewById(rootView, id);
            if (closeContainer == null) {
                break missingId;
            }

            id = R.id.closeImageView;
            ImageView closeImageView = ViewBindings.findChildViewById(rootView, id);
            if (closeImageView == null) {
                break missingId;
            }

            id = R.id.contentContainer;
            RelativeLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
            if (contentContainer == null) {
                break missingId;
            }

            // The form container is not looked up but taken as the root itself; this step leaves
            // id untouched, and the next lookup overwrites it anyway.
            FrameLayout dynamicFormContainer = (FrameLayout) rootView;

            id = R.id.dynamicFormLayout;
            LinearLayout dynamicFormLayout = ViewBindings.findChildViewById(rootView, id);
            if (dynamicFormLayout == null) {
                break missingId;
            }

            id = R.id.dynamicFormNavigator;
            // Found as a plain View because the field keeps a nested binding instead; the null
            // check still names this ID if the view is absent.
            View dynamicFormNavigator = ViewBindings.findChildViewById(rootView, id);
            if (dynamicFormNavigator == null) {
                break missingId;
            }
            // The nested binding is built before the remaining lookups, and nothing here catches
            // what FormNavigationBinding.bind throws, so a failure inside the navigator escapes
            // before the records list or progress views are checked.
            FormNavigationBinding binding_dynamicFormNavigator = FormNavigationBinding.bind(dynamicFormNavigator);

            id = R.id.dynamicRecordsRecyclerView;
            RecyclerView dynamicRecordsRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (dynamicRecordsRecyclerView == null) {
                break missingId;
            }

            id = R.id.incidentTypeProgress;
            LinearProgressIndicator incidentTypeProgress = ViewBindings.findChildViewById(rootView, id);
            if (incidentTypeProgress == null) {
                break missingId;
            }

            id = R.id.loadingIncidentTypeImageView;
            ImageView loadingIncidentTypeImageView = ViewBindings.findChildViewById(rootView, id);
            if (loadingIncidentTypeImageView == null) {
                break missingId;
            }

            id = R.id.progressContainer;
            RelativeLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
            if (progressContainer == null) {
                break missingId;
            }

            id = R.id.viewSwitcher;
            FrameLayout viewSwitcher = ViewBindings.findChildViewById(rootView, id);
            if (viewSwitcher == null) {
                break missingId;
            }

            // The root is cast twice, once for dynamicFormContainer above and once here, so both
            // fields refer to the same FrameLayout.
            return new DynamicFormLayoutBinding((FrameLayout) rootView, cameraFragmentContainerLayout,
                    closeContainer, closeImageView, contentContainer, dynamicFormContainer,
                    dynamicFormLayout, binding_dynamicFormNavigator, dynamicRecordsRecyclerView,
                    incidentTypeProgress, loadingIncidentTypeImageView, progressContainer,
                    viewSwitcher);
        }
        // Reached only through a break, with id holding the failed lookup; for example, a missing
        // progress container leaves id at R.id.progressContainer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
