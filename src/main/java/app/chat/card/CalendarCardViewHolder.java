/*
 * Binds a chat message that carries a calendar input card. It shows the message text, an optional
 * card image and a schedule button, and the button appears only on the last message of a chat
 * whose status is 2, 5 or 6. Tapping the button waits 200 ms, then adds a
 * WidgetCalenderDialogFragement over the activity content, passing the bound message's meta to it
 * as JSON. Whatever the dialog reports back is forwarded to the InputCardListener as a typed
 * message, and image taps go to the AttachmentActions listener. Holders are reused across binds,
 * so bindCard sets the visibility of the image and the button on every bind.
 */
package app.chat.card;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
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
import app.chat.widgets.WidgetCalenderDialogFragement;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.AttachmentActions;
import listeners.InputCardListener;

import images.ImageLoader;
import prefs.AppPrefs;

/**
 * The holder is its own click listener, and onClick checks the view id, so only taps on the button
 * container open the dialog.
 */
public class CalendarCardViewHolder extends MessagesBaseViewHolder implements View.OnClickListener {

    private ImageView imageView;
    private LinearLayout buttonContainer;
    private TextView timeText;
    private TextView buttonText;
    private ImageView buttonIcon;
    private AttachmentActions cardListener;
    /**
     * Kept here as well as in the base class because the dialog callback in onClick reads this
     * field. When it is null, results from the dialog are dropped.
     */
    InputCardListener listener;

    public CalendarCardViewHolder(View itemview, ConstraintLayout parentLayout, InputCardListener listener, AttachmentActions cardListener) {
        super(itemview);
        super.setContentLayout(parentLayout);
        super.setInputCardListener(listener);
        this.listener = listener;
        this.cardListener = cardListener;
        imageView = itemview.findViewById(R.id.siq_chat_card_image);
        buttonContainer = itemview.findViewById(R.id.siq_chat_card_button);
        timeText = itemview.findViewById(R.id.siq_calendar_timetextview);
        (buttonContainer.getBackground()).setColorFilter(ThemeUtils.resolveColor(buttonContainer.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        buttonText = itemview.findViewById(R.id.siq_chat_card_button_text);
        buttonText.setTypeface(AppPrefs.getTitleTypeface());
        buttonIcon = itemview.findViewById(R.id.siq_chat_card_button_icon);
        buttonIcon.setColorFilter(ThemeUtils.resolveColor(itemview.getContext(), R.attr.siq_chat_card_button_iconcolor));
    }

    /**
     * The view argument is not read. The message captured when the listener was set is what goes
     * to the listener.
     */
    private void onImageClick(Message message, View view) {
        cardListener.onDisplayCardImageClick(message);
    }

    @Override
    public void bindCard(SalesIQChat chat, Message currentItem) {
        super.bindCard(chat, currentItem);
        MessagesAdapter.setMessageContent(getMessageTextView(), currentItem.getContent(), currentItem, shouldFormatText(), !currentItem.isLastMessage());

        // This stays true only when neither the image nor the button is shown, since either one
        // clears it. setMessageTime then decides from it how timeText is shown.
        boolean isTimeHidden = true;
        if (currentItem.getMeta() != null && currentItem.getMeta().getDisplayCard() != null && currentItem.getMeta().getDisplayCard().getImage() != null) {
            imageView.setVisibility(View.VISIBLE);
            isTimeHidden  = false;
            ImageLoader.loadImage(imageView, currentItem.getMeta().getDisplayCard().getImage(), 10.0F);
        } else {
            imageView.setVisibility(View.GONE);
        }
        // The listener is set even when the image is hidden. It captures currentItem, so the next
        // bind replaces it with one for the new message.
        imageView.setOnClickListener(view -> onImageClick(currentItem, view));
        // Example: a last message in a chat with status 3, or a message that is not the last one,
        // hides the button. A null chat also hides it.
        if (currentItem.isLastMessage() && chat!=null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus()==5)) {
            // The label falls back to the schedule string resource when the meta is missing, the
            // input card is missing or its label is null.
            String label = currentItem.getMeta() != null && currentItem.getMeta().getInputCard() != null ? currentItem.getMeta().getInputCard().getLabel() : null;
            if (label == null) {
                buttonText.setText(R.string.livechat_widgets_calendar_schedule);
            } else {
                buttonText.setText(label);
            }
            buttonContainer.setVisibility(View.VISIBLE);
            buttonContainer.setOnClickListener(this);
            isTimeHidden  = false;
        } else {
            buttonContainer.setVisibility(View.GONE);
        }
        setMessageTime(getMessage(), isTimeHidden, timeText);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == buttonContainer.getId()) {
            // The no-argument Handler posts to the looper of the thread running onClick, which is
            // the UI thread for view clicks. The runnable runs 200 ms after the tap.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The button's context must be an AppCompatActivity for this cast to succeed.
                    // Any other context type throws a ClassCastException.
                    FragmentManager fm = ((AppCompatActivity) buttonContainer.getContext()).getSupportFragmentManager();
                    WidgetCalenderDialogFragement dialogFragment = new WidgetCalenderDialogFragement();
                    // Results are routed through forwardInputCard below so that a null listener is
                    // tolerated.
                    dialogFragment.setOnInputListener((data, type, extras, msgRefId) -> forwardInputCard(data, type, extras, msgRefId));
                    Bundle bundle = new Bundle();
                    // getMessage() is read when the delay ends, so the meta comes from the message bound
                    // at that moment. It is passed to the dialog as JSON under "data".
                    bundle.putString("data", new Gson().toJson(getMessage().getMeta()));
                    dialogFragment.setArguments(bundle);
                    // Adding the fragment to android.R.id.content lays it over the whole activity,
                    // and the back stack entry lets the Back key remove it.
                    fm.beginTransaction().add(android.R.id.content, dialogFragment).addToBackStack(null).commit();
                }

                private void forwardInputCard(String data, Message.Type type, String extras, String msgRefId) {
                    if (listener != null) {
                        listener.sendMessageWithType(data, type, extras, msgRefId);
                    }
                }
            }, 200);
        }
    }
}
