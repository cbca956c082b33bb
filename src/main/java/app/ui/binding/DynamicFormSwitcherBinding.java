/*
 * Binds the dynamic_form_layout_uu layout, a LinearLayout root holding a close ImageView, a
 * ViewSwitcher and a LinearLayout container. Both inflate overloads lead to bind, which finds the
 * three children by ID in order and throws a NullPointerException naming the first missing one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calvelia.nfresponder.apis.R;

/**
 * A view binding class for the layout {@code R.layout.dynamic_form_layout_uu}.
 */
public final class DynamicFormSwitcherBinding implements ViewBinding {
    /**
     * The root view of the bound layout.
     */
    @NonNull
    private final LinearLayout root;

    /**
     * The view with ID <code>closeImageView</code>.
     */
    @NonNull
    public final ImageView closeImage;

    /**
     * The view with ID <code>viewSwitcher</code>.
     */
    @NonNull
    public final ViewSwitcher viewSwitcher;

    /**
     * The view with ID <code>viewsContainer</code>.
     */
    @NonNull
    public final LinearLayout viewsContainer;

    private DynamicFormSwitcherBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView closeImageView, @NonNull ViewSwitcher viewSwitcher,
            @NonNull LinearLayout viewsContainer) {
        root = rootView;
        closeImage = closeImageView;
        this.viewSwitcher = viewSwitcher;
        this.viewsContainer = viewsContainer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static DynamicFormSwitcherBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and attach false, so the root is left detached and without
        // container layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DynamicFormSwitcherBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false so the returned view is this layout's root and not the
        // parent; attaching happens by hand on the next lines and needs a non-null parent.
        View root = inflater.inflate(R.layout.dynamic_form_layout_uu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DynamicFormSwitcherBinding bind(@NonNull View rootView) {
        // Each lookup keeps its ID so that a missing view can be named in the exception.
        int id;
        missingId: {
            id = R.id.closeImageView;
            ImageView closeImageView = ViewBindings.findChildViewById(rootView, id);
            if (closeImageView == null) {
                break missingId;
            }

            id = R.id.viewSwitcher;
            // The generic lookup returns whatever view has this ID; if it is not a ViewSwitcher,
            // the assignment throws ClassCastException. DynamicFormLayoutBinding reads the same ID
            // as a FrameLayout, so each class suits only its own layout.
            ViewSwitcher viewSwitcher = ViewBindings.findChildViewById(rootView, id);
            if (viewSwitcher == null) {
                break missingId;
            }

            id = R.id.viewsContainer;
            LinearLayout viewsContainer = ViewBindings.findChildViewById(rootView, id);
            if (viewsContainer == null) {
                break missingId;
            }

            // Reached only when all three lookups succeed; a root that is not a LinearLayout fails
            // this cast.
            return new DynamicFormSwitcherBinding((LinearLayout) rootView, closeImageView, viewSwitcher,
                    viewsContainer);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
