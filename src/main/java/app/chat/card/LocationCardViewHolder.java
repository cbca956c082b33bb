/*
 * Renders a chat message card that can show a display image and a button for picking a location.
 * The bind step decides what is visible and stores the message in a field. A tap on the button
 * opens a location dialog fragment over the activity content, and the place chosen there is sent
 * as a message through the input card listener. bindCard must run before any button click, because
 * the click handler reads the stored message. Taps on the image go to the attachment actions.
 */
package app.chat.card;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.google.gson.Gson;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;
import app.chat.widgets.WidgetLocationDialogFragment;
import com.zoho.livechat.android.utils.ThemeUtils;

import prefs.AppPrefs;
import images.ImageLoader;
import listeners.AttachmentActions;
import listeners.InputCardListener;

public class LocationCardViewHolder extends MessagesBaseViewHolder implements View.OnClickListener {
    private ImageView cardImage;
    private LinearLayout buttonLayout;
    private TextView buttonText;
    private ImageView buttonIcon;
    /**
     * Replaced on every bind and read later by onClick; it stays null until the first bind.
     */
    private Message message;
    private InputCardListener actionListener;
    private AttachmentActions chatActions;

    public LocationCardViewHolder(View itemView, ConstraintLayout parentLayout, InputCardListener actionListener, AttachmentActions chatActions) {
        super(itemView);
        setContentLayout(parentLayout);
        setInputCardListener(actionListener);
        this.actionListener = actionListener;
        this.chatActions = chatActions;
        cardImage = itemView.findViewById(R.id.siq_chat_card_image);
        buttonLayout = itemView.findViewById(R.id.siq_chat_card_button);
        // Tints the button's background drawable with the theme color; SRC_ATOP keeps the
        // drawable's shape and alpha but replaces its color.
        buttonLayout.getBackground().setColorFilter(ThemeUtils.resolveColor(buttonLayout.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        buttonText = itemView.findViewById(R.id.siq_chat_card_button_text);
        buttonText.setTypeface(AppPrefs.getMediumTypeface());
        buttonIcon = itemView.findViewById(R.id.siq_chat_card_button_icon);
        buttonIcon.setColorFilter(ThemeUtils.getAccentColor(itemView.getContext()));
    }

    /**
     * Sends the chosen location through the input card listener. It is dropped when there is no
     * listener or when the name is null.
     */
    private void dispatchAction(String name, Message.Type type, Object value, String text) {
         if(actionListener != null && name != null){
             actionListener.sendMessageWithType(name, type, value, text);
         }
    }

    private void onCardImageClick(Message message, View v) {
        chatActions.onDisplayCardImageClick(message);
    }

    @Override
    public void bindCard(SalesIQChat chat, Message message) {
        super.bindCard(chat, message);
        this.message = message;
        // The last flag is true for every message except the last one in the chat.
        MessagesAdapter.setMessageContent(getMessageTextView(), message.getContent(), message, shouldFormatText(), !message.isLastMessage());
        // The image shows only when the meta, the display card and the image are all present.
        // Otherwise it is GONE, so a reused holder shows no old image and keeps no empty space.
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null){
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(cardImage, message.getMeta().getDisplayCard().getImage(), 10);
        } else {
            cardImage.setVisibility(View.GONE);
        }
        // Attached again on every bind so that the lambda captures the message that is bound now.
        cardImage.setOnClickListener(v -> onCardImageClick(message, v));
        // The button shows only on the chat's last message, and only while the chat status is 2, 5
        // or 6. Holders are reused, so the else branch must hide the button explicitly.
        if(message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)){
            buttonLayout.setVisibility(View.VISIBLE);
            // Uses the input card's label when present; if the meta, the input card or the label
            // is missing, the default select-location string is shown.
            String text = message.getMeta() != null && message.getMeta().getInputCard() != null ? message.getMeta().getInputCard().getLabel() : null;
            if(text == null) {
                buttonText.setText(R.string.livechat_widgets_location_select);
            } else {
                buttonText.setText(text);
            }
            if(chat.getStatus() == 4 || chat.getStatus() == 3) {
                buttonLayout.setVisibility(View.GONE);
            } else {
                buttonLayout.setOnClickListener(this);
            }
        } else {
            buttonLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored when the bound message has no meta, since that meta is the only data
        // handed to the dialog.
        if(v.getId() == buttonLayout.getId() && message.getMeta() != null) {
            // The button's context must be an AppCompatActivity for this cast to succeed.
            FragmentManager supportFragmentManager = ((AppCompatActivity)buttonLayout.getContext()).getSupportFragmentManager();
            WidgetLocationDialogFragment fragment = new WidgetLocationDialogFragment();
            Bundle bundle = new Bundle();
            // The whole meta is serialized with Gson into one JSON string under the key "data",
            // which the fragment reads back from its arguments.
            bundle.putString("data",  new Gson().toJson(message.getMeta()));
            fragment.setArguments(bundle);
            // Added on top of android.R.id.content and pushed onto the back stack, so Back removes
            // it. The class name serves as both the tag and the back stack entry name.
            supportFragmentManager
                    .beginTransaction()
                    .add(android.R.id.content, fragment, WidgetLocationDialogFragment.class.getName())
                    .addToBackStack(WidgetLocationDialogFragment.class.getName())
                    .commit();
            // The selection callback passes straight to dispatchAction, so its null checks apply
            // to every location that is picked.
            fragment.setOnLocationSelectListener((name, type, value, text) -> {
                dispatchAction(name, type, value, text);
            });
        }
    }
}
