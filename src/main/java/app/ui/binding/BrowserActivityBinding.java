/*
 * Binds a ConstraintLayout root holding a web view and a progress bar, and can inflate that layout
 * itself. inflate delegates to inflateAttach, which inflates browser_activity_layout, optionally
 * adds it to a parent, then passes the new root to bind for the id lookups.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvelia.nfresponder.apis.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class BrowserActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final WebView webActivityContent;

  @NonNull
  public final ProgressBar webActivityProgress;

  private BrowserActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull WebView webActivityContent, @NonNull ProgressBar webActivityProgress) {
    this.rootView = rootView;
    this.webActivityContent = webActivityContent;
    this.webActivityProgress = webActivityProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowserActivityBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the exception.
    int id;
    // Lookups run webActivityContent first, so if both views are missing the message names
    // webActivityContent.
    missingId: {
      id = R.id.webActivityContent;
      WebView webActivityContent = ViewBindings.findChildViewById(rootView, id);
      if (webActivityContent == null) {
        break missingId;
      }

      id = R.id.webActivityProgress;
      ProgressBar webActivityProgress = ViewBindings.findChildViewById(rootView, id);
      if (webActivityProgress == null) {
        break missingId;
      }

      return new BrowserActivityBinding((ConstraintLayout) rootView, webActivityContent,
          webActivityProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static BrowserActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes from the file are not turned into layout
    // params.
    return inflateAttach(inflater, null, false);
  }

  @NonNull
  public static BrowserActivityBinding inflateAttach(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the call returns the layout's own root rather than the parent, which is
    // what bind needs.
    View root = inflater.inflate(R.layout.browser_activity_layout, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }
}
