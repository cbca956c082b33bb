/*
 * Wraps a chat input row whose root is a LinearLayout and keeps direct references to its message
 * EditText and two ImageViews, so callers skip repeated view lookups. Instances come only from
 * bind, which takes a view the caller has already inflated, finds each child by ID in a fixed
 * order and only then calls the private constructor.
 */
package app.ui.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calvelia.nfresponder.apis.R;

/**
 * A view binding class for the channel chat message input.
 */
public final class ChannelSentChatMessageBinding implements ViewBinding {
    /**
     * The root view of the bound layout.
     */
    @NonNull
    private final LinearLayout root;

    /**
     * The view with ID <code>channelsSentChatMessageEditText</code>.
     */
    @NonNull
    public final EditText messageEditText;

    /**
     * The view with ID <code>channelsSentChatMessageImageView</code>.
     */
    @NonNull
    public final ImageView sentImageView;

    /**
     * The view with ID <code>pttButtonImageView</code>.
     */
    @NonNull
    public final ImageView pttButtonImageView;

    /**
     * Private so that the only way to get an instance is through bind, which has already checked
     * that every argument was found.
     */
    private ChannelSentChatMessageBinding(@NonNull LinearLayout rootView,
            @NonNull EditText channelsSentChatMessageEditText,
            @NonNull ImageView channelsSentChatMessageImageView,
            @NonNull ImageView pttButtonImageView) {
        root = rootView;
        messageEditText = channelsSentChatMessageEditText;
        sentImageView = channelsSentChatMessageImageView;
        this.pttButtonImageView = pttButtonImageView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static ChannelSentChatMessageBinding bind(@NonNull View rootView) {
        // Each lookup keeps its ID so that a missing view can be named in the exception.
        int id;
        // Each break leaves this labeled block with id still set to the lookup that just failed;
        // for example, if the EditText is found but the send ImageView is not, id equals
        // R.id.channelsSentChatMessageImageView and that name goes into the message.
        missingId: {
            id = R.id.channelsSentChatMessageEditText;
            EditText channelsSentChatMessageEditText = ViewBindings.findChildViewById(rootView, id);
            if (channelsSentChatMessageEditText == null) {
                break missingId;
            }

            id = R.id.channelsSentChatMessageImageView;
            ImageView channelsSentChatMessageImageView = ViewBindings.findChildViewById(rootView, id);
            if (channelsSentChatMessageImageView == null) {
                break missingId;
            }

            id = R.id.pttButtonImageView;
            ImageView pttButtonImageView = ViewBindings.findChildViewById(rootView, id);
            if (pttButtonImageView == null) {
                break missingId;
            }

            // The cast throws ClassCastException, not the NullPointerException below, when the
            // root view is not a LinearLayout.
            return new ChannelSentChatMessageBinding((LinearLayout) rootView,
                    channelsSentChatMessageEditText, channelsSentChatMessageImageView,
                    pttButtonImageView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
