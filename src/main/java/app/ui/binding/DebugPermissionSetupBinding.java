/*
 * Wraps the debug permission setup layout, whose views include a search field, a list, reset and
 * send buttons, and a bottom guideline. The layout is either inflated here from
 * R.layout.activity_debug_permission_setup or supplied by the caller to bind. bind checks the five
 * views in order and builds the binding only if all exist; otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.calvelia.nfresponder.apis.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DebugPermissionSetupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText debugPermissionSearch;

  @NonNull
  public final ListView debugPermissionsList;

  @NonNull
  public final ImageButton debugPermissionsResetButton;

  @NonNull
  public final ImageButton debugPermissionsSendButton;

  @NonNull
  public final Guideline permissionScreenBottomBar;

  private DebugPermissionSetupBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText debugPermissionSearch, @NonNull ListView debugPermissionsList,
      @NonNull ImageButton debugPermissionsResetButton,
      @NonNull ImageButton debugPermissionsSendButton,
      @NonNull Guideline permissionScreenBottomBar) {
    this.rootView = rootView;
    this.debugPermissionSearch = debugPermissionSearch;
    this.debugPermissionsList = debugPermissionsList;
    this.debugPermissionsResetButton = debugPermissionsResetButton;
    this.debugPermissionsSendButton = debugPermissionsSendButton;
    this.permissionScreenBottomBar = permissionScreenBottomBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DebugPermissionSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the returned root has no parent and no parent-based layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DebugPermissionSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater. parent, when given, only shapes the root's layout
    // params, and the explicit addView below does any attaching.
    View root = inflater.inflate(R.layout.activity_debug_permission_setup, parent, false);
    // Needs a non-null parent when true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DebugPermissionSetupBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // id is updated before each null test, so it names the first view not found. Example: if
    // debugPermissionsList is absent, the loop stops there with id equal to
    // R.id.debugPermissionsList, and the two buttons and the guideline are not searched.
    missingId: {
      EditText debugPermissionSearch = ViewBindings.findChildViewById(rootView, id = R.id.debugPermissionSearch);
      if (debugPermissionSearch == null) {
        break missingId;
      }

      ListView debugPermissionsList = ViewBindings.findChildViewById(rootView, id = R.id.debugPermissionsList);
      if (debugPermissionsList == null) {
        break missingId;
      }

      ImageButton debugPermissionsResetButton = ViewBindings.findChildViewById(rootView, id = R.id.debugPermissionsResetButton);
      if (debugPermissionsResetButton == null) {
        break missingId;
      }

      ImageButton debugPermissionsSendButton = ViewBindings.findChildViewById(rootView, id = R.id.debugPermissionsSendButton);
      if (debugPermissionsSendButton == null) {
        break missingId;
      }

      // A Guideline is a View too, so it must be present in the tree like the others, or bind
      // throws.
      Guideline permissionScreenBottomBar = ViewBindings.findChildViewById(rootView, id = R.id.permissionScreenBottomBar);
      if (permissionScreenBottomBar == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded. The cast requires the root to be a
      // ConstraintLayout.
      return new DebugPermissionSetupBinding((ConstraintLayout) rootView, debugPermissionSearch,
          debugPermissionsList, debugPermissionsResetButton, debugPermissionsSendButton,
          permissionScreenBottomBar);
    }
    // The resource name, of the form package:id/entry, is what appears after the fixed prefix in
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
