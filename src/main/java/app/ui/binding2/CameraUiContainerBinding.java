/*
 * Gives typed access to the camera_ui_container layout: its root ConstraintLayout and a set of
 * image buttons. bind looks each button up by ID among the root's descendants and never checks the
 * result. A button that is not in the inflated layout is left null instead of raising an error.
 * inflate builds the view tree and hands it to bind.
 */
package app.ui.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrorix.android.camera.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Type-safe view binding for R.layout.camera_ui_container
 */
public final class CameraUiContainerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Null whenever the inflated layout has no camera_capture_button, so callers must check it
   * before use.
   */
  @Nullable
  public final ImageButton captureButton;

  @Nullable
  public final ImageButton captureButtonSecond;

  @Nullable
  public final ImageButton switchButton;

  @Nullable
  public final ImageButton switchButtonSecond;

  /**
   * The same object as the root, exposed as a public field, while getRoot remains the ViewBinding
   * accessor.
   */
  @NonNull
  public final ConstraintLayout rootLayoutAlias;

  @Nullable
  public final ImageButton photoViewButton;

  @Nullable
  public final ImageButton photoViewButtonSecond;

  private CameraUiContainerBinding(@NonNull ConstraintLayout rootView,
      @Nullable ImageButton captureButton, @Nullable ImageButton captureButtonSecond,
      @Nullable ImageButton switchButton, @Nullable ImageButton switchButtonSecond,
      @NonNull ConstraintLayout rootLayoutAlias, @Nullable ImageButton photoViewButton,
      @Nullable ImageButton photoViewButtonSecond) {
    this.rootView = rootView;
    this.captureButton = captureButton;
    this.captureButtonSecond = captureButtonSecond;
    this.switchButton = switchButton;
    this.switchButtonSecond = switchButtonSecond;
    this.rootLayoutAlias = rootLayoutAlias;
    this.photoViewButton = photoViewButton;
    this.photoViewButtonSecond = photoViewButtonSecond;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraUiContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; the view is attached separately, and only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.camera_ui_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraUiContainerBinding bind(@NonNull View rootView) {
    // findChildViewById returns null when no descendant has the ID, and no check follows here,
    // unlike the lookups for required views.
    ImageButton captureButton = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.camera_capture_button);

    ImageButton captureButtonSecond = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.camera_capture_button);

    ImageButton switchButton = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.camera_switch_button);

    ImageButton switchButtonSecond = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.camera_switch_button);

    // This cast throws ClassCastException if the inflated root is not a ConstraintLayout.
    ConstraintLayout rootLayoutAlias = (ConstraintLayout) rootView;

    ImageButton photoViewButton = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.photo_view_button);

    ImageButton photoViewButtonSecond = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.photo_view_button);

    return new CameraUiContainerBinding((ConstraintLayout) rootView, captureButton,
        captureButtonSecond, switchButton, switchButtonSecond, rootLayoutAlias, photoViewButton,
        photoViewButtonSecond);
  }
}
