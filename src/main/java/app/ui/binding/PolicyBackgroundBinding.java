/*
 * Binds the policy background layout, a LinearLayout root holding one required child view. inflate
 * builds R.layout.policy_fragment_background_layout and passes the result to bind. bind throws,
 * naming the id, if that child is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvelia.nfresponder.apis.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PolicyBackgroundBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a plain View, so callers get no widget-specific methods from this field.
   */
  @NonNull
  public final View policyFragmentBackgroundView;

  private PolicyBackgroundBinding(@NonNull LinearLayout rootView,
      @NonNull View policyFragmentBackgroundView) {
    this.rootView = rootView;
    this.policyFragmentBackgroundView = policyFragmentBackgroundView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PolicyBackgroundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PolicyBackgroundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; attaching happens only through the addView below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.policy_fragment_background_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PolicyBackgroundBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      // If no view with this id is found under the root, id still holds
      // R.id.policyFragmentBackgroundView and the code after the block reports it. A root that is
      // not a LinearLayout fails the cast on the next line instead.
      View policyFragmentBackgroundView = ViewBindings.findChildViewById(rootView, id = R.id.policyFragmentBackgroundView);
      if (policyFragmentBackgroundView == null) {
        break missingId;
      }

      return new PolicyBackgroundBinding((LinearLayout) rootView, policyFragmentBackgroundView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
