/*
 * Binds a RelativeLayout root holding a camera preview, a capture button, flash and camera-switch
 * buttons and an overlay frame image. bind looks up the five children by id in order, stops at the
 * first absent one, and otherwise hands them with the root to the private constructor.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calvelia.nfresponder.apis.R;
import com.calvelia.nfresponder.apis.ui.screens.camera_subapp.PreviewCameraView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class MiniCameraBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Held as a Material FloatingActionButton, so the layout must use that class or a subclass for
   * this id.
   */
  @NonNull
  public final FloatingActionButton miniCameraCapture;

  @NonNull
  public final ImageButton miniCameraFlashButton;

  @NonNull
  public final ImageView miniCameraOverlayFrame;

  @NonNull
  public final ImageButton miniSwitchCameraButton;

  /**
   * bind casts the found view to PreviewCameraView, so a view of another class with this id fails
   * at the lookup.
   */
  @NonNull
  public final PreviewCameraView previewCameraView;

  private MiniCameraBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton miniCameraCapture,
      @NonNull ImageButton miniCameraFlashButton, @NonNull ImageView miniCameraOverlayFrame,
      @NonNull ImageButton miniSwitchCameraButton,
      @NonNull PreviewCameraView previewCameraView) {
    this.rootView = rootView;
    this.miniCameraCapture = miniCameraCapture;
    this.miniCameraFlashButton = miniCameraFlashButton;
    this.miniCameraOverlayFrame = miniCameraOverlayFrame;
    this.miniSwitchCameraButton = miniSwitchCameraButton;
    this.previewCameraView = previewCameraView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MiniCameraBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the exception.
    int id;
    // Lookup order is capture, flash, overlay, switch, preview, so the preview is reported missing
    // only when the other four are present.
    missingId: {
      id = R.id.miniCameraCapture;
      FloatingActionButton miniCameraCapture = ViewBindings.findChildViewById(rootView, id);
      if (miniCameraCapture == null) {
        break missingId;
      }

      id = R.id.miniCameraFlashButton;
      ImageButton miniCameraFlashButton = ViewBindings.findChildViewById(rootView, id);
      if (miniCameraFlashButton == null) {
        break missingId;
      }

      id = R.id.miniCameraOverlayFrame;
      ImageView miniCameraOverlayFrame = ViewBindings.findChildViewById(rootView, id);
      if (miniCameraOverlayFrame == null) {
        break missingId;
      }

      id = R.id.miniSwitchCameraButton;
      ImageButton miniSwitchCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (miniSwitchCameraButton == null) {
        break missingId;
      }

      id = R.id.previewCameraView;
      PreviewCameraView previewCameraView = ViewBindings.findChildViewById(rootView, id);
      if (previewCameraView == null) {
        break missingId;
      }

      // The five views are stored as found; no listeners or state are set here, so the caller of
      // bind wires them up.
      return new MiniCameraBinding((RelativeLayout) rootView, miniCameraCapture,
          miniCameraFlashButton, miniCameraOverlayFrame, miniSwitchCameraButton, previewCameraView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
