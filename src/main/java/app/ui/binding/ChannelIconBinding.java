/*
 * Binds a LinearLayout root to its two image views, a channel icon and an indicator icon, by
 * looking each up by id in bind. The constructor is private, so bind is the only way to get an
 * instance, and it either returns a binding holding both views or throws.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.calvelia.nfresponder.apis.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ChannelIconBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView channelIconImageView;

  @NonNull
  public final ImageView channelIndicatorIconImageView;

  private ChannelIconBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView channelIconImageView,
      @NonNull ImageView channelIndicatorIconImageView) {
    this.rootView = rootView;
    this.channelIconImageView = channelIconImageView;
    this.channelIndicatorIconImageView = channelIndicatorIconImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelIconBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.channelIconImageView;
      ImageView channelIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (channelIconImageView == null) {
        break missingId;
      }

      id = R.id.channelIndicatorIconImageView;
      ImageView channelIndicatorIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (channelIndicatorIconImageView == null) {
        break missingId;
      }

      return new ChannelIconBinding((LinearLayout) rootView, channelIconImageView,
          channelIndicatorIconImageView);
    }
    // Example: if channelIconImageView is found but channelIndicatorIconImageView is not, id still
    // holds the second id at the break, and the message ends with
    // id/channelIndicatorIconImageView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
