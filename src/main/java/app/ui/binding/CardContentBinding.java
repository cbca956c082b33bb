/*
 * Binds a CardView root to its one required LinearLayout child, contentViewGroup. No inflate
 * method is given, so callers pass an already inflated view to bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.calvelia.nfresponder.apis.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CardContentBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayout contentViewGroup;

  private CardContentBinding(@NonNull CardView rootView,
      @NonNull LinearLayout contentViewGroup) {
    this.rootView = rootView;
    this.contentViewGroup = contentViewGroup;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CardContentBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // If contentViewGroup is not found under the root, id still holds its id and the exception
    // below names it. A root that is not a CardView fails the cast instead.
    missingId: {
      LinearLayout contentViewGroup = ViewBindings.findChildViewById(rootView, id = R.id.contentViewGroup);
      if (contentViewGroup == null) {
        break missingId;
      }

      return new CardContentBinding((CardView) rootView, contentViewGroup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
