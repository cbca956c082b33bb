/*
 * Binds the on-call screen, whose ConstraintLayout root holds two Spinners, a unit Button, a
 * leave-unit ImageView, a list container, caption TextViews, and the ConstraintLayout helpers
 * Group and Barrier. bind is the only way to get an instance and works on a view the caller has
 * already inflated. It takes the root as the curtain, then finds fourteen children by ID in
 * constructor order. It throws a NullPointerException naming the first child that is absent.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calvelia.nfresponder.apis.R;

/**
 * A view binding class for the on-call screen.
 */
public final class OnCallBinding implements ViewBinding {
    /**
     * The root view of the bound layout.
     */
    @NonNull
    private final ConstraintLayout root;

    /**
     * The view with ID <code>curtainOnCall</code>.
     */
    @NonNull
    public final ConstraintLayout curtain;

    /**
     * The view with ID <code>incidentsPrioriotySpinner</code>.
     */
    @NonNull
    public final Spinner prioritySpinner;

    /**
     * The view with ID <code>mobilitySetupBlock</code>.
     */
    @NonNull
    public final Group mobilitySetupGroup;

    /**
     * The view with ID <code>mobilityTextCaption</code>.
     */
    @NonNull
    public final TextView mobilityCaption;

    /**
     * The view with ID <code>onCallLeaveUnitButton</code>.
     */
    @NonNull
    public final ImageView leaveUnitButton;

    /**
     * The view with ID <code>onCallListFragmentContainer</code>.
     */
    @NonNull
    public final FrameLayout onCallListContainer;

    /**
     * The view with ID <code>onCallMobilitySpinner</code>.
     */
    @NonNull
    public final Spinner onCallMobilitySpinner;

    /**
     * The view with ID <code>onCallTextsBarrier</code>.
     */
    @NonNull
    public final Barrier onCallTextsBarrier;

    /**
     * The view with ID <code>onCallTopBarrier</code>.
     */
    @NonNull
    public final Barrier onCallTopBarrier;

    /**
     * The view with ID <code>onCallUnitBar</code>.
     */
    @NonNull
    public final Button onCallUnitBar;

    /**
     * The view with ID <code>orHigherCaption</code>.
     */
    @NonNull
    public final TextView orHigherCaption;

    /**
     * The view with ID <code>priorityFilterSetupGroup</code>.
     */
    @NonNull
    public final Group priorityFilterSetupGroup;

    /**
     * The view with ID <code>receiveNearbyIncidentsWithPriorityCaption</code>.
     */
    @NonNull
    public final TextView receiveNearbyIncidentsWithPriorityCaption;

    /**
     * The view with ID <code>unitSetupBlock</code>.
     */
    @NonNull
    public final Group unitSetupBlock;

    /**
     * The view with ID <code>unitTextCaption</code>.
     */
    @NonNull
    public final TextView unitTextCaption;

    /**
     * Takes sixteen views in a fixed order that bind must match exactly; curtainOnCall is always
     * the same object as rootView, so curtain and getRoot return one view.
     */
    private OnCallBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout curtainOnCall, @NonNull Spinner incidentsPrioriotySpinner,
            @NonNull Group mobilitySetupBlock, @NonNull TextView mobilityTextCaption,
            @NonNull ImageView onCallLeaveUnitButton,
            @NonNull FrameLayout onCallListFragmentContainer,
            @NonNull Spinner onCallMobilitySpinner, @NonNull Barrier onCallTextsBarrier,
            @NonNull Barrier onCallTopBarrier, @NonNull Button onCallUnitBar,
            @NonNull TextView orHigherCaption, @NonNull Group priorityFilterSetupGroup,
            @NonNull TextView receiveNearbyIncidentsWithPriorityCaption,
            @NonNull Group unitSetupBlock, @NonNull TextView unitTextCaption) {
        // Each field is final and set only here, so a binding keeps pointing at the views found
        // during bind for its whole life.
        root = rootView;
        curtain = curtainOnCall;
        prioritySpinner = incidentsPrioriotySpinner;
        mobilitySetupGroup = mobilitySetupBlock;
        mobilityCaption = mobilityTextCaption;
        leaveUnitButton = onCallLeaveUnitButton;
        onCallListContainer = onCallListFragmentContainer;
        this.onCallMobilitySpinner = onCallMobilitySpinner;
        this.onCallTextsBarrier = onCallTextsBarrier;
        this.onCallTopBarrier = onCallTopBarrier;
        this.onCallUnitBar = onCallUnitBar;
        this.orHigherCaption = orHigherCaption;
        this.priorityFilterSetupGroup = priorityFilterSetupGroup;
        this.receiveNearbyIncidentsWithPriorityCaption = receiveNearbyIncidentsWithPriorityCaption;
        this.unitSetupBlock = unitSetupBlock;
        this.unitTextCaption = unitTextCaption;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the same ConstraintLayout as the curtain field, since bind passes rootView for
        // both.
        return root;
    }

    @NonNull
    public static OnCallBinding bind(@NonNull View rootView) {
        // Each lookup keeps its ID so that a missing view can be named in the exception.
        int id;
        // The labeled block lets any failed lookup jump straight to the exception code with id
        // still holding that lookup's ID. Reading id after the block compiles because each break
        // follows an assignment and the block otherwise ends in return.
        missingId: {
            // Taken before any ID is set: if the root is not a ConstraintLayout, this cast throws
            // ClassCastException and no missing-view message is built.
            ConstraintLayout curtainOnCall = (ConstraintLayout) rootView;
            id = R.id.incidentsPrioriotySpinner;
            // The resource ID keeps the spelling incidentsPrioriotySpinner, while the field
            // exposes the view as prioritySpinner.
            Spinner incidentsPrioriotySpinner = ViewBindings.findChildViewById(rootView, id);
            if (incidentsPrioriotySpinner == null) {
                break missingId;
            }

            id = R.id.mobilitySetupBlock;
            // Group is a ConstraintLayout helper view, so it is found by ID like any other child
            // and is null-checked the same way.
            Group mobilitySetupBlock = ViewBindings.findChildViewById(rootView, id);
            if (mobilitySetupBlock == null) {
                break missingId;
            }

            id = R.id.mobilityTextCaption;
            TextView mobilityTextCaption = ViewBindings.findChildViewById(rootView, id);
            if (mobilityTextCaption == null) {
                break missingId;
            }

            id = R.id.onCallLeaveUnitButton;
            ImageView onCallLeaveUnitButton = ViewBindings.findChildViewById(rootView, id);
            if (onCallLeaveUnitButton == null) {
                break missingId;
            }

            id = R.id.onCallListFragmentContainer;
            // The list container is bound as a FrameLayout, so a layout that puts another
            // container type under this ID fails with ClassCastException at this assignment.
            FrameLayout onCallListFragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (onCallListFragmentContainer == null) {
                break missingId;
            }

            id = R.id.onCallMobilitySpinner;
            // Two Spinners are bound, this one and the earlier priority one, through separate IDs;
            // swapping those IDs in the layout would swap the fields without any error, since both
            // have the same type.
            Spinner onCallMobilitySpinner = ViewBindings.findChildViewById(rootView, id);
            if (onCallMobilitySpinner == null) {
                break missingId;
            }

            id = R.id.onCallTextsBarrier;
            // Barriers are helper views too, looked up and null-checked like the rest, so both
            // must be present for bind to succeed.
            Barrier onCallTextsBarrier = ViewBindings.findChildViewById(rootView, id);
            if (onCallTextsBarrier == null) {
                break missingId;
            }

            id = R.id.onCallTopBarrier;
            Barrier onCallTopBarrier = ViewBindings.findChildViewById(rootView, id);
            if (onCallTopBarrier == null) {
                break missingId;
            }

            id = R.id.onCallUnitBar;
            Button onCallUnitBar = ViewBindings.findChildViewById(rootView, id);
            if (onCallUnitBar == null) {
                break missingId;
            }

            id = R.id.orHigherCaption;
            TextView orHigherCaption = ViewBindings.findChildViewById(rootView, id);
            if (orHigherCaption == null) {
                break missingId;
            }

            id = R.id.priorityFilterSetupGroup;
            Group priorityFilterSetupGroup = ViewBindings.findChildViewById(rootView, id);
            if (priorityFilterSetupGroup == null) {
                break missingId;
            }

            id = R.id.receiveNearbyIncidentsWithPriorityCaption;
            TextView receiveNearbyIncidentsWithPriorityCaption = ViewBindings.findChildViewById(rootView, id);
            if (receiveNearbyIncidentsWithPriorityCaption == null) {
                break missingId;
            }

            id = R.id.unitSetupBlock;
            Group unitSetupBlock = ViewBindings.findChildViewById(rootView, id);
            if (unitSetupBlock == null) {
                break missingId;
            }

            id = R.id.unitTextCaption;
            // Last check; passing it means every required child exists and the constructor call
            // below can run.
            TextView unitTextCaption = ViewBindings.findChildViewById(rootView, id);
            if (unitTextCaption == null) {
                break missingId;
            }

            // The root goes in twice, as root and as curtainOnCall, matching the two leading
            // constructor parameters.
            return new OnCallBinding((ConstraintLayout) rootView, curtainOnCall,
                    incidentsPrioriotySpinner, mobilitySetupBlock, mobilityTextCaption,
                    onCallLeaveUnitButton, onCallListFragmentContainer, onCallMobilitySpinner,
                    onCallTextsBarrier, onCallTopBarrier, onCallUnitBar, orHigherCaption,
                    priorityFilterSetupGroup, receiveNearbyIncidentsWithPriorityCaption,
                    unitSetupBlock, unitTextCaption);
        }
        // Worked case: if every view through onCallMobilitySpinner exists but onCallTextsBarrier
        // does not, id holds R.id.onCallTextsBarrier, and its full resource name ends the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
