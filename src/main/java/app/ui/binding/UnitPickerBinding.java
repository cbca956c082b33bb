/*
 * Holds typed references into an inflated unit picker: a busy ProgressBar, a RecyclerView list and
 * a search EditText under a ConstraintLayout root. bind finds the three children by ID, takes the
 * root itself as pickerRoot, and throws a NullPointerException naming the first child it cannot
 * find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calvelia.nfresponder.apis.R;

/**
 * A view binding class for the unit picker.
 */
public final class UnitPickerBinding implements ViewBinding {
    /**
     * The root view of the bound layout.
     */
    @NonNull
    private final ConstraintLayout root;

    /**
     * The view with ID <code>unitListPickerBusy</code>.
     */
    @NonNull
    public final ProgressBar busyProgress;

    /**
     * The view with ID <code>unitPickerList</code>.
     */
    @NonNull
    public final RecyclerView pickerList;

    /**
     * The view with ID <code>unitPickerRoot</code>.
     */
    @NonNull
    public final ConstraintLayout pickerRoot;

    /**
     * The view with ID <code>unitPickerSearchBox</code>.
     */
    @NonNull
    public final EditText searchBox;

    /**
     * unitPickerRoot is always the rootView object, so pickerRoot and getRoot return one
     * ConstraintLayout.
     */
    private UnitPickerBinding(@NonNull ConstraintLayout rootView,
            @NonNull ProgressBar unitListPickerBusy, @NonNull RecyclerView unitPickerList,
            @NonNull ConstraintLayout unitPickerRoot, @NonNull EditText unitPickerSearchBox) {
        root = rootView;
        busyProgress = unitListPickerBusy;
        pickerList = unitPickerList;
        pickerRoot = unitPickerRoot;
        searchBox = unitPickerSearchBox;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static UnitPickerBinding bind(@NonNull View rootView) {
        // Each lookup keeps its ID so that a missing view can be named in the exception.
        int id;
        // Lookups run busy indicator, list, then search box; a break leaves id on the failed one,
        // so a present indicator with a missing list reports R.id.unitPickerList.
        missingId: {
            id = R.id.unitListPickerBusy;
            ProgressBar unitListPickerBusy = ViewBindings.findChildViewById(rootView, id);
            if (unitListPickerBusy == null) {
                break missingId;
            }

            id = R.id.unitPickerList;
            RecyclerView unitPickerList = ViewBindings.findChildViewById(rootView, id);
            if (unitPickerList == null) {
                break missingId;
            }

            // Sits between two lookups but touches no ID, so a root that is not a ConstraintLayout
            // throws ClassCastException here, and only after the first two children were found.
            ConstraintLayout unitPickerRoot = (ConstraintLayout) rootView;
            id = R.id.unitPickerSearchBox;
            EditText unitPickerSearchBox = ViewBindings.findChildViewById(rootView, id);
            if (unitPickerSearchBox == null) {
                break missingId;
            }

            return new UnitPickerBinding((ConstraintLayout) rootView, unitListPickerBusy,
                    unitPickerList, unitPickerRoot, unitPickerSearchBox);
        }
        // Only a break reaches this point, since the block otherwise returns.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
