/*
 * Binds siq_item_replied_message, a layout whose views are inflated directly into a parent that
 * then serves as the binding's root. It exposes the attachment type icon, the background, the
 * message and sender name texts, and a vertical bar with a space below it. bind finds the six
 * children in a fixed order and throws a NullPointerException naming the first absent one. As the
 * sole caller of the private constructor, bind ensures every field is set.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * View binding for the siq_item_replied_message layout.
 */
public final class RepliedMessageBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView repliedAttachmentType;

  @NonNull
  public final View repliedMessageBackground;

  @NonNull
  public final MobilistenTextView repliedMessageText;

  @NonNull
  public final MobilistenTextView repliedMessageSenderName;

  @NonNull
  public final View verticalBar;

  @NonNull
  public final View verticalBarBottomSpace;

  private RepliedMessageBinding(@NonNull View rootView,
      @NonNull ImageView repliedAttachmentType, @NonNull View repliedMessageBackground,
      @NonNull MobilistenTextView repliedMessageText,
      MobilistenTextView repliedMessageSenderName,
      @NonNull View verticalBar, @NonNull View verticalBarBottomSpace) {
    this.rootView = rootView;
    this.repliedAttachmentType = repliedAttachmentType;
    this.repliedMessageBackground = repliedMessageBackground;
    this.repliedMessageText = repliedMessageText;
    // The constructor parameter lacks @NonNull, but bind rejects a null sender name view before
    // calling the constructor, so the field is set whenever a binding exists.
    this.repliedMessageSenderName = repliedMessageSenderName;
    this.verticalBar = verticalBar;
    this.verticalBarBottomSpace = verticalBarBottomSpace;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static RepliedMessageBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Fails fast with the message parent, since the annotation is not enforced at run time and
    // bind must search the parent the views were inflated into.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.siq_item_replied_message, parent);
    // The layout's views now sit inside parent, so parent is bound and later returned by getRoot.
    return bind(parent);
  }

  @NonNull
  public static RepliedMessageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // rootView is not cast anywhere, so any View type is accepted as root; a root holding none
      // of these children fails at this first lookup, naming image_replied_attachment_type.
      id = R.id.image_replied_attachment_type;
      ImageView repliedAttachmentType = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (repliedAttachmentType == null) {
        break missingId;
      }

      id = R.id.replied_message_background;
      View repliedMessageBackground = ViewBindings.findChildViewById(rootView, id);
      if (repliedMessageBackground == null) {
        break missingId;
      }

      id = R.id.text_view_replied_message;
      MobilistenTextView repliedMessageText = (MobilistenTextView) ViewBindings.findChildViewById(rootView, id);
      if (repliedMessageText == null) {
        break missingId;
      }

      id = R.id.text_view_replied_message_sender_name;
      MobilistenTextView repliedMessageSenderName = (MobilistenTextView) ViewBindings.findChildViewById(rootView, id);
      if (repliedMessageSenderName == null) {
        break missingId;
      }

      id = R.id.vertical_bar;
      View verticalBar = ViewBindings.findChildViewById(rootView, id);
      if (verticalBar == null) {
        break missingId;
      }

      id = R.id.vertical_bar_bottom_space;
      View verticalBarBottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (verticalBarBottomSpace == null) {
        break missingId;
      }

      return new RepliedMessageBinding(rootView, repliedAttachmentType,
          repliedMessageBackground, repliedMessageText, repliedMessageSenderName, verticalBar,
          verticalBarBottomSpace);
    }
    // For example, if vertical_bar is absent, the first four lookups succeed,
    // vertical_bar_bottom_space is never checked, and the message names vertical_bar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
