/*
 * Gives typed access to the activity_camera layout, whose root view is itself a
 * FragmentContainerView. inflate builds the view tree and hands it to bind. bind casts the root
 * and stores it twice, once as the root and once as container.
 */
package app.ui.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;

import com.belrorix.android.camera.R;
import androidx.viewbinding.ViewBinding;

/**
 * Type-safe view binding for R.layout.activity_camera
 */
public final class ActivityCameraBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView container;

  private ActivityCameraBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView container) {
    this.rootView = rootView;
    this.container = container;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so layout params are taken from it; attaching is done by addView
    // below, so the view is added only once.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    // This explicit check makes the exception message name the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root and container are the same view; a root that is not a FragmentContainerView throws
    // ClassCastException here.
    FragmentContainerView container = (FragmentContainerView) rootView;

    return new ActivityCameraBinding((FragmentContainerView) rootView, container);
  }
}
