/*
 * Holds typed references to the children of an already-inflated channel info view whose root is a
 * LinearLayout. The children are four text views, three image views and a nested
 * ChannelIconBinding for the avatar container. The static bind method is the only way to get an
 * instance. It resolves every child by ID in a fixed order, stops at the first one missing, and
 * only then hands all references to the private constructor. There is no inflate method, so
 * callers inflate the layout elsewhere and pass its root to bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calvelia.nfresponder.apis.R;

/**
 * Every reference is final and assigned once, so an instance stays tied to the view tree it was
 * bound from. Binding a different view tree needs a new instance from bind.
 */
public final class ChannelInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is a nested binding rather than a raw view. It wraps the avatar container's own children
   * and is built by ChannelIconBinding.bind while this class's bind runs.
   */
  @NonNull
  public final ChannelIconBinding channelAvatarContainer;

  @NonNull
  public final TextView channelCreatorTextView;

  @NonNull
  public final TextView channelMembersCountTextView;

  @NonNull
  public final ImageView channelMembersImageView;

  @NonNull
  public final ImageView channelMuteNotificationsImageView;

  @NonNull
  public final ImageView channelMuteSpeakerImageView;

  @NonNull
  public final TextView channelNameTextView;

  @NonNull
  public final TextView channelTypeTextView;

  /**
   * The constructor is private so that instances come only from bind. bind has already confirmed
   * that every argument was found before calling it.
   */
  private ChannelInfoBinding(@NonNull LinearLayout rootView,
      @NonNull ChannelIconBinding channelAvatarContainer,
      @NonNull TextView channelCreatorTextView, @NonNull TextView channelMembersCountTextView,
      @NonNull ImageView channelMembersImageView,
      @NonNull ImageView channelMuteNotificationsImageView,
      @NonNull ImageView channelMuteSpeakerImageView, @NonNull TextView channelNameTextView,
      @NonNull TextView channelTypeTextView) {
    this.rootView = rootView;
    this.channelAvatarContainer = channelAvatarContainer;
    this.channelCreatorTextView = channelCreatorTextView;
    this.channelMembersCountTextView = channelMembersCountTextView;
    this.channelMembersImageView = channelMembersImageView;
    this.channelMuteNotificationsImageView = channelMuteNotificationsImageView;
    this.channelMuteSpeakerImageView = channelMuteSpeakerImageView;
    this.channelNameTextView = channelNameTextView;
    this.channelTypeTextView = channelTypeTextView;
  }

  /**
   * Returns the exact view that was passed to bind. It is typed as LinearLayout, the more specific
   * root type this layout requires.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Lookups stop at the first absent ID, so only one missing view is ever reported. For example,
   * if both channelCreatorTextView and channelNameTextView were absent, the error would name only
   * channelCreatorTextView, because it is checked first.
   */
  @NonNull
  public static ChannelInfoBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its ID, which the exception then names.
    int id;
    missingId: {
      id = R.id.channelAvatarContainer;
      View channelAvatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelAvatarContainer == null) {
        break missingId;
      }
      // The nested bind runs as soon as the container is found, before the views below are
      // checked. Any exception it throws for its own children is not caught here and escapes bind
      // first.
      ChannelIconBinding binding_channelAvatarContainer = ChannelIconBinding.bind(channelAvatarContainer);

      id = R.id.channelCreatorTextView;
      TextView channelCreatorTextView = ViewBindings.findChildViewById(rootView, id);
      if (channelCreatorTextView == null) {
        break missingId;
      }

      id = R.id.channelMembersCountTextView;
      TextView channelMembersCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (channelMembersCountTextView == null) {
        break missingId;
      }

      id = R.id.channelMembersImageView;
      ImageView channelMembersImageView = ViewBindings.findChildViewById(rootView, id);
      if (channelMembersImageView == null) {
        break missingId;
      }

      id = R.id.channelMuteNotificationsImageView;
      ImageView channelMuteNotificationsImageView = ViewBindings.findChildViewById(rootView, id);
      if (channelMuteNotificationsImageView == null) {
        break missingId;
      }

      id = R.id.channelMuteSpeakerImageView;
      ImageView channelMuteSpeakerImageView = ViewBindings.findChildViewById(rootView, id);
      if (channelMuteSpeakerImageView == null) {
        break missingId;
      }

      id = R.id.channelNameTextView;
      TextView channelNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (channelNameTextView == null) {
        break missingId;
      }

      id = R.id.channelTypeTextView;
      TextView channelTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (channelTypeTextView == null) {
        break missingId;
      }

      // This line is reached only when all eight lookups succeeded. The root must be a
      // LinearLayout, or this cast throws ClassCastException instead of the missing-view error.
      return new ChannelInfoBinding((LinearLayout) rootView, binding_channelAvatarContainer,
          channelCreatorTextView, channelMembersCountTextView, channelMembersImageView,
          channelMuteNotificationsImageView, channelMuteSpeakerImageView, channelNameTextView,
          channelTypeTextView);
    }
    // getResourceName turns the numeric ID into a readable name of the form package:id/entry. A
    // missing creator view, for instance, ends in id/channelCreatorTextView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
