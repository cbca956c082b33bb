/*
 * Binds a form navigation overlay whose root is a FrameLayout. It holds open and close controls,
 * each a frame with an image, a card inside a container, a buffer view and an embedded navigation
 * menu. bind resolves children in a fixed order and passes the menu view to
 * DynamicNavigationBinding.bind, so the result nests that binding rather than holding a plain
 * view. Any missing id, in this layout or inside the menu, ends binding with a
 * NullPointerException.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.calvelia.nfresponder.apis.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FormNavigationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View clipsBufferView;

  @NonNull
  public final FrameLayout formNavigationCardContainer;

  @NonNull
  public final CardView formNavigationCardView;

  @NonNull
  public final DynamicNavigationBinding formNavigationMenu;

  @NonNull
  public final ImageView formNavigatorCloseImageView;

  @NonNull
  public final FrameLayout formNavigatorCloseView;

  @NonNull
  public final ImageView formNavigatorOpenImageView;

  @NonNull
  public final FrameLayout formNavigatorOpenView;

  private FormNavigationBinding(@NonNull FrameLayout rootView, @NonNull View clipsBufferView,
      @NonNull FrameLayout formNavigationCardContainer,
      @NonNull CardView formNavigationCardView, @NonNull DynamicNavigationBinding formNavigationMenu,
      @NonNull ImageView formNavigatorCloseImageView, @NonNull FrameLayout formNavigatorCloseView,
      @NonNull ImageView formNavigatorOpenImageView, @NonNull FrameLayout formNavigatorOpenView) {
    this.rootView = rootView;
    this.clipsBufferView = clipsBufferView;
    this.formNavigationCardContainer = formNavigationCardContainer;
    this.formNavigationCardView = formNavigationCardView;
    this.formNavigationMenu = formNavigationMenu;
    this.formNavigatorCloseImageView = formNavigatorCloseImageView;
    this.formNavigatorCloseView = formNavigatorCloseView;
    this.formNavigatorOpenImageView = formNavigatorOpenImageView;
    this.formNavigatorOpenView = formNavigatorOpenView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormNavigationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.clipsBufferView;
      // clipsBufferView is kept as a plain View with no cast, so a view of any type with that id
      // is accepted.
      View clipsBufferView = ViewBindings.findChildViewById(rootView, id);
      if (clipsBufferView == null) {
        break missingId;
      }

      id = R.id.formNavigationCardContainer;
      FrameLayout formNavigationCardContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (formNavigationCardContainer == null) {
        break missingId;
      }

      id = R.id.formNavigationCardView;
      CardView formNavigationCardView = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (formNavigationCardView == null) {
        break missingId;
      }

      id = R.id.formNavigationMenu;
      // The menu is first found as a plain View, so a missing menu is reported with this layout's
      // id before the nested binding is tried.
      View formNavigationMenu = ViewBindings.findChildViewById(rootView, id);
      if (formNavigationMenu == null) {
        break missingId;
      }
      // The nested bind casts the menu view to LinearLayout and checks its own five children. If
      // one is missing it throws at once with that child's id, so the checks for the four views
      // after the menu never run.
      DynamicNavigationBinding binding_formNavigationMenu = DynamicNavigationBinding.bind(formNavigationMenu);

      id = R.id.formNavigatorCloseImageView;
      ImageView formNavigatorCloseImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (formNavigatorCloseImageView == null) {
        break missingId;
      }

      id = R.id.formNavigatorCloseView;
      FrameLayout formNavigatorCloseView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (formNavigatorCloseView == null) {
        break missingId;
      }

      id = R.id.formNavigatorOpenImageView;
      ImageView formNavigatorOpenImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (formNavigatorOpenImageView == null) {
        break missingId;
      }

      id = R.id.formNavigatorOpenView;
      FrameLayout formNavigatorOpenView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (formNavigatorOpenView == null) {
        break missingId;
      }

      // All fields point into one tree: formNavigationMenu.getRoot() is the same view that was
      // found under R.id.formNavigationMenu.
      return new FormNavigationBinding((FrameLayout) rootView, clipsBufferView,
          formNavigationCardContainer, formNavigationCardView, binding_formNavigationMenu,
          formNavigatorCloseImageView, formNavigatorCloseView, formNavigatorOpenImageView,
          formNavigatorOpenView);
    }
    // id still holds the last id tried, so the message names the view of this layout that was
    // missing; failures inside the menu have already thrown with the menu's own ids.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
