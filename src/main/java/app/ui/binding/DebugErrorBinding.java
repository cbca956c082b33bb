/*
 * Binds the debug error screen, whose ConstraintLayout root holds a RecyclerView and two
 * TextViews. Callers either inflate the debug_activity_error layout through one of the two inflate
 * methods or pass an existing view to bind. Both inflate paths end in bind, which looks up each
 * child by ID and fails with a NullPointerException naming the first one it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calvelia.nfresponder.apis.R;

/**
 * A view binding class for the layout {@code R.layout.debug_activity_error}.
 */
public final class DebugErrorBinding implements ViewBinding {
    /**
     * The root view of the bound layout.
     */
    @NonNull
    private final ConstraintLayout root;

    /**
     * The view with ID <code>debugErrorActivityRecycler</code>.
     */
    @NonNull
    public final RecyclerView recycler;

    /**
     * The view with ID <code>debugErrorHeaderText</code>.
     */
    @NonNull
    public final TextView headerText;

    /**
     * The view with ID <code>debugErrorTitleText</code>.
     */
    @NonNull
    public final TextView titleText;

    private DebugErrorBinding(@NonNull ConstraintLayout rootView,
            @NonNull RecyclerView debugErrorActivityRecycler,
            @NonNull TextView debugErrorHeaderText, @NonNull TextView debugErrorTitleText) {
        root = rootView;
        recycler = debugErrorActivityRecycler;
        headerText = debugErrorHeaderText;
        titleText = debugErrorTitleText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static DebugErrorBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout parameters from a container and is
        // not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DebugErrorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false makes the call return the new root itself rather than
        // the parent, while a non-null parent still supplies layout parameters. The root is added
        // by hand below, which needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.debug_activity_error, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DebugErrorBinding bind(@NonNull View rootView) {
        // Each lookup keeps its ID so that a missing view can be named in the exception.
        int id;
        // The block leaves only by return or by break, and every break follows an assignment to
        // id, so id is always set when the message is built below.
        missingId: {
            id = R.id.debugErrorActivityRecycler;
            RecyclerView debugErrorActivityRecycler = ViewBindings.findChildViewById(rootView, id);
            if (debugErrorActivityRecycler == null) {
                break missingId;
            }

            id = R.id.debugErrorHeaderText;
            TextView debugErrorHeaderText = ViewBindings.findChildViewById(rootView, id);
            if (debugErrorHeaderText == null) {
                break missingId;
            }

            id = R.id.debugErrorTitleText;
            TextView debugErrorTitleText = ViewBindings.findChildViewById(rootView, id);
            if (debugErrorTitleText == null) {
                break missingId;
            }

            return new DebugErrorBinding((ConstraintLayout) rootView, debugErrorActivityRecycler,
                    debugErrorHeaderText, debugErrorTitleText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
