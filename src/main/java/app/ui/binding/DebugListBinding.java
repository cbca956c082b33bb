/*
 * Holds typed references into an already inflated debug list screen: a banner TextView, a
 * ListView, a search EditText with its clear Button, and the root ConstraintLayout. The private
 * constructor leaves bind as the only way to build one. It checks the four children by ID in order
 * and throws a NullPointerException naming the first absent one.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calvelia.nfresponder.apis.R;

/**
 * A view binding class for the debug list.
 */
public final class DebugListBinding implements ViewBinding {
    /**
     * The root view of the bound layout.
     */
    @NonNull
    private final ConstraintLayout root;

    /**
     * The view with ID <code>appStateBanner</code>.
     */
    @NonNull
    public final TextView banner;

    /**
     * The view with ID <code>debugList</code>.
     */
    @NonNull
    public final ListView list;

    /**
     * The view with ID <code>debugListSearchBox</code>.
     */
    @NonNull
    public final EditText searchBox;

    /**
     * The view with ID <code>debugSearchTextClearButton</code>.
     */
    @NonNull
    public final Button clearButton;

    /**
     * The root view, bound as <code>relativeLayout6</code>.
     */
    @NonNull
    public final ConstraintLayout searchContainer;

    /**
     * The last argument is always the same object as rootView, so root and searchContainer point
     * at one view.
     */
    private DebugListBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appStateBanner,
            @NonNull ListView debugList, @NonNull EditText debugListSearchBox,
            @NonNull Button debugSearchTextClearButton,
            @NonNull ConstraintLayout relativeLayout6) {
        root = rootView;
        banner = appStateBanner;
        list = debugList;
        searchBox = debugListSearchBox;
        clearButton = debugSearchTextClearButton;
        searchContainer = relativeLayout6;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static DebugListBinding bind(@NonNull View rootView) {
        // Each lookup keeps its ID so that a missing view can be named in the exception.
        int id;
        // Lookups run in field order; if both the banner and the list are absent, only the
        // banner's ID is reported, since the first failed check breaks out at once.
        missingId: {
            id = R.id.appStateBanner;
            TextView appStateBanner = ViewBindings.findChildViewById(rootView, id);
            if (appStateBanner == null) {
                break missingId;
            }

            id = R.id.debugList;
            ListView debugList = ViewBindings.findChildViewById(rootView, id);
            if (debugList == null) {
                break missingId;
            }

            id = R.id.debugListSearchBox;
            EditText debugListSearchBox = ViewBindings.findChildViewById(rootView, id);
            if (debugListSearchBox == null) {
                break missingId;
            }

            id = R.id.debugSearchTextClearButton;
            Button debugSearchTextClearButton = ViewBindings.findChildViewById(rootView, id);
            if (debugSearchTextClearButton == null) {
                break missingId;
            }

            // No lookup happens here: the search container is the root view itself, cast again, so
            // a wrong root type fails with ClassCastException rather than the missing-view
            // exception.
            ConstraintLayout relativeLayout6 = (ConstraintLayout) rootView;

            return new DebugListBinding((ConstraintLayout) rootView, appStateBanner, debugList,
                    debugListSearchBox, debugSearchTextClearButton, relativeLayout6);
        }
        // getResourceName turns the numeric ID into its full package:type/entry name for the
        // exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
