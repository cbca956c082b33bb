/*
 * Gives typed access to a bottom bar layout: a LinearLayout root with fifteen required children.
 * They cover the active channel and contact, the channel name and member count, an
 * incoming-transmission area, the talk button with its ripple background, and two mute buttons.
 * inflate creates the tree and hands it to bind, which checks each child ID in field order and
 * builds the object only when all fifteen exist. The binding holds no state beyond these
 * references.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.skyfishjy.library.RippleBackground;
import com.calvelia.nfresponder.apis.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ChannelsTalkButtonBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot, typed as LinearLayout so callers can use it as
   * one without a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView activeChannelImageView;

  @NonNull
  public final TextView activeChannelTextView;

  @NonNull
  public final ImageView activeContactImageView;

  @NonNull
  public final TextView activeContactTextView;

  @NonNull
  public final ImageView channelActiveImageView;

  @NonNull
  public final TextView channelMembersCountTextView;

  @NonNull
  public final ImageView channelNameImageView;

  @NonNull
  public final TextView channelNameTextView;

  @NonNull
  public final ConstraintLayout incomingTransmissionContainer;

  @NonNull
  public final ConstraintLayout pttBottomChannelInfoContainer;

  @NonNull
  public final ConstraintLayout pttButtonContainer;

  /**
   * Typed as the ripple library's own view class; the lookup below casts to it, so the layout must
   * place that class or a subclass at this ID.
   */
  @NonNull
  public final RippleBackground pttButtonRippleBackground;

  @NonNull
  public final ImageButton pttImageButton;

  @NonNull
  public final ImageButton pttMuteNotificationsImageButton;

  @NonNull
  public final ImageButton pttMuteSpeakerImageButton;

  /**
   * Private, so the only route to an instance is bind, after all fifteen lookups have returned
   * non-null views.
   */
  private ChannelsTalkButtonBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView activeChannelImageView, @NonNull TextView activeChannelTextView,
      @NonNull ImageView activeContactImageView, @NonNull TextView activeContactTextView,
      @NonNull ImageView channelActiveImageView, @NonNull TextView channelMembersCountTextView,
      @NonNull ImageView channelNameImageView, @NonNull TextView channelNameTextView,
      @NonNull ConstraintLayout incomingTransmissionContainer,
      @NonNull ConstraintLayout pttBottomChannelInfoContainer,
      @NonNull ConstraintLayout pttButtonContainer,
      @NonNull RippleBackground pttButtonRippleBackground, @NonNull ImageButton pttImageButton,
      @NonNull ImageButton pttMuteNotificationsImageButton,
      @NonNull ImageButton pttMuteSpeakerImageButton) {
    this.rootView = rootView;
    this.activeChannelImageView = activeChannelImageView;
    this.activeChannelTextView = activeChannelTextView;
    this.activeContactImageView = activeContactImageView;
    this.activeContactTextView = activeContactTextView;
    this.channelActiveImageView = channelActiveImageView;
    this.channelMembersCountTextView = channelMembersCountTextView;
    this.channelNameImageView = channelNameImageView;
    this.channelNameTextView = channelNameTextView;
    this.incomingTransmissionContainer = incomingTransmissionContainer;
    this.pttBottomChannelInfoContainer = pttBottomChannelInfoContainer;
    this.pttButtonContainer = pttButtonContainer;
    this.pttButtonRippleBackground = pttButtonRippleBackground;
    this.pttImageButton = pttImageButton;
    this.pttMuteNotificationsImageButton = pttMuteNotificationsImageButton;
    this.pttMuteSpeakerImageButton = pttMuteSpeakerImageButton;
  }

  @Override
  @NonNull public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelsTalkButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated against parent for layout params but is never attached by the
    // inflater, so root is the bar's LinearLayout rather than parent; attaching follows if
    // requested, which requires a non-null parent.
    View root = inflater.inflate(R.layout.channels_talk_button_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelsTalkButtonBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup so that, when a check breaks out, it identifies exactly the
    // view that was not found.
    int id;
    // Lookups run in the same order as the fields and stop at the first absence. Example: if the
    // first eight views are found but incomingTransmissionContainer is not, id holds
    // R.id.incomingTransmissionContainer and the six later lookups are skipped.
    missingId: {
      id = R.id.activeChannelImageView;
      // findChildViewById is generic, so the variable's declared type is the cast target; a view
      // at this ID of a different class throws ClassCastException on this line instead of reaching
      // the missing-ID path.
      ImageView activeChannelImageView = ViewBindings.findChildViewById(rootView, id);
      if (activeChannelImageView == null) {
        break missingId;
      }

      id = R.id.activeChannelTextView;
      TextView activeChannelTextView = ViewBindings.findChildViewById(rootView, id);
      if (activeChannelTextView == null) {
        break missingId;
      }

      id = R.id.activeContactImageView;
      ImageView activeContactImageView = ViewBindings.findChildViewById(rootView, id);
      if (activeContactImageView == null) {
        break missingId;
      }

      id = R.id.activeContactTextView;
      TextView activeContactTextView = ViewBindings.findChildViewById(rootView, id);
      if (activeContactTextView == null) {
        break missingId;
      }

      id = R.id.channelActiveImageView;
      ImageView channelActiveImageView = ViewBindings.findChildViewById(rootView, id);
      if (channelActiveImageView == null) {
        break missingId;
      }

      id = R.id.channelMembersCountTextView;
      TextView channelMembersCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (channelMembersCountTextView == null) {
        break missingId;
      }

      id = R.id.channelNameImageView;
      ImageView channelNameImageView = ViewBindings.findChildViewById(rootView, id);
      if (channelNameImageView == null) {
        break missingId;
      }

      id = R.id.channelNameTextView;
      TextView channelNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (channelNameTextView == null) {
        break missingId;
      }

      id = R.id.incomingTransmissionContainer;
      ConstraintLayout incomingTransmissionContainer = ViewBindings.findChildViewById(rootView, id);
      if (incomingTransmissionContainer == null) {
        break missingId;
      }

      id = R.id.pttBottomChannelInfoContainer;
      ConstraintLayout pttBottomChannelInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (pttBottomChannelInfoContainer == null) {
        break missingId;
      }

      id = R.id.pttButtonContainer;
      ConstraintLayout pttButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (pttButtonContainer == null) {
        break missingId;
      }

      id = R.id.pttButtonRippleBackground;
      RippleBackground pttButtonRippleBackground = ViewBindings.findChildViewById(rootView, id);
      if (pttButtonRippleBackground == null) {
        break missingId;
      }

      id = R.id.pttImageButton;
      ImageButton pttImageButton = ViewBindings.findChildViewById(rootView, id);
      if (pttImageButton == null) {
        break missingId;
      }

      id = R.id.pttMuteNotificationsImageButton;
      ImageButton pttMuteNotificationsImageButton = ViewBindings.findChildViewById(rootView, id);
      if (pttMuteNotificationsImageButton == null) {
        break missingId;
      }

      id = R.id.pttMuteSpeakerImageButton;
      ImageButton pttMuteSpeakerImageButton = ViewBindings.findChildViewById(rootView, id);
      if (pttMuteSpeakerImageButton == null) {
        break missingId;
      }

      // The root cast to LinearLayout runs only once all fifteen children are found, so a root of
      // another class fails with ClassCastException, not the missing-ID message.
      return new ChannelsTalkButtonBinding((LinearLayout) rootView, activeChannelImageView,
          activeChannelTextView, activeContactImageView, activeContactTextView,
          channelActiveImageView, channelMembersCountTextView, channelNameImageView,
          channelNameTextView, incomingTransmissionContainer, pttBottomChannelInfoContainer,
          pttButtonContainer, pttButtonRippleBackground, pttImageButton,
          pttMuteNotificationsImageButton, pttMuteSpeakerImageButton);
    }
    // Reached only through a break. getResourceName maps the numeric ID to its package:type/entry
    // name, and throwing here means a half-bound bar is never returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
