/*
 * Creates or attaches to the chat screen layout and exposes typed references to its parts. These
 * are the members and messages RecyclerViews, a ViewSwitcher for members, an empty-state container
 * with its text, and nested bindings for the channel header and the message input area. inflate
 * builds the tree from chat_fragment_layout and passes its root to bind. bind resolves each child
 * by ID and throws on the first one absent. Each nested binding runs its own bind on its
 * container, so a missing view inside the header or input area also surfaces through this class's
 * bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calvelia.nfresponder.apis.R;

public final class ChatFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView channelMembersRecyclerView;

  /**
   * This header reuses ChannelInfoBinding, so it must contain every child that
   * ChannelInfoBinding.bind requires, or binding this screen fails.
   */
  @NonNull
  public final ChannelInfoBinding chatGroupChannelContainer;

  @NonNull
  public final ViewSwitcher chatMembersViewSwitcher;

  @NonNull
  public final RecyclerView chatMessagesRecyclerView;

  @NonNull
  public final ChannelSentChatMessageBinding chatTextInputContainer;

  @NonNull
  public final LinearLayout noMessagesYetContainer;

  @NonNull
  public final TextView noMessagesYetTextView;

  /**
   * The constructor is private and only called by bind after every reference has been resolved to
   * a non-null view.
   */
  private ChatFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView channelMembersRecyclerView,
      @NonNull ChannelInfoBinding chatGroupChannelContainer,
      @NonNull ViewSwitcher chatMembersViewSwitcher,
      @NonNull RecyclerView chatMessagesRecyclerView,
      @NonNull ChannelSentChatMessageBinding chatTextInputContainer,
      @NonNull LinearLayout noMessagesYetContainer, @NonNull TextView noMessagesYetTextView) {
    this.rootView = rootView;
    this.channelMembersRecyclerView = channelMembersRecyclerView;
    this.chatGroupChannelContainer = chatGroupChannelContainer;
    this.chatMembersViewSwitcher = chatMembersViewSwitcher;
    this.chatMessagesRecyclerView = chatMessagesRecyclerView;
    this.chatTextInputContainer = chatTextInputContainer;
    this.noMessagesYetContainer = noMessagesYetContainer;
    this.noMessagesYetTextView = noMessagesYetTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflation always passes attachToRoot as false, so the parent only supplies layout parameters.
   * The root is then added by hand when attachToParent is true. If parent is null while
   * attachToParent is true, parent.addView throws a NullPointerException.
   */
  @NonNull
  public static ChatFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chat_fragment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView call. A missing child therefore throws while the new root is
    // already attached to the parent.
    return bind(root);
  }

  @NonNull
  public static ChatFragmentBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its ID, which the exception then names.
    int id;
    missingId: {
      id = R.id.channelMembersRecyclerView;
      RecyclerView channelMembersRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (channelMembersRecyclerView == null) {
        break missingId;
      }

      id = R.id.chatGroupChannelContainer;
      View chatGroupChannelContainer = ViewBindings.findChildViewById(rootView, id);
      if (chatGroupChannelContainer == null) {
        break missingId;
      }
      // If the header lacks one of its own children, ChannelInfoBinding.bind throws here. Its
      // message names the inner ID, such as channelNameTextView, rather than
      // chatGroupChannelContainer, and the IDs after this line are never checked.
      ChannelInfoBinding binding_chatGroupChannelContainer = ChannelInfoBinding.bind(chatGroupChannelContainer);

      id = R.id.chatMembersViewSwitcher;
      ViewSwitcher chatMembersViewSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (chatMembersViewSwitcher == null) {
        break missingId;
      }

      id = R.id.chatMessagesRecyclerView;
      RecyclerView chatMessagesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (chatMessagesRecyclerView == null) {
        break missingId;
      }

      id = R.id.chatTextInputContainer;
      View chatTextInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (chatTextInputContainer == null) {
        break missingId;
      }
      // The input area is bound only after the header and the first two outer lookups have
      // succeeded. Its own failures propagate from here in the same way.
      ChannelSentChatMessageBinding binding_chatTextInputContainer = ChannelSentChatMessageBinding.bind(chatTextInputContainer);

      id = R.id.noMessagesYetContainer;
      LinearLayout noMessagesYetContainer = ViewBindings.findChildViewById(rootView, id);
      if (noMessagesYetContainer == null) {
        break missingId;
      }

      id = R.id.noMessagesYetTextView;
      TextView noMessagesYetTextView = ViewBindings.findChildViewById(rootView, id);
      if (noMessagesYetTextView == null) {
        break missingId;
      }

      // The root must be a LinearLayout. The cast runs only after all seven lookups pass, so a
      // wrong root type shows up as ClassCastException, not as a missing-view error.
      return new ChatFragmentBinding((LinearLayout) rootView, channelMembersRecyclerView,
          binding_chatGroupChannelContainer, chatMembersViewSwitcher, chatMessagesRecyclerView,
          binding_chatTextInputContainer, noMessagesYetContainer, noMessagesYetTextView);
    }
    // Here id holds whichever ID broke out of the block. If noMessagesYetTextView alone were
    // missing, the message would end in id/noMessagesYetTextView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
