/*
 * Shows a chat message with an optional display-card image and a button that opens a time-slot
 * picker dialog. bindMessage stores the message and shows the button only for the last message of
 * a chat whose status is 2, 5 or 6. A click opens the dialog after a short delay, passing the
 * stored message's meta as JSON. A chosen slot is forwarded to the InputCardListener as a typed
 * message.
 */
package app.chat.card;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.google.gson.Gson;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;
import app.chat.widgets.WidgetTimeSlotDialogFragement;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.AttachmentActions;
import listeners.InputCardListener;
import app.chat.widgets.TimeSlotSelectListener;

import prefs.AppPrefs;

import viewutils.ViewBackgroundUtil;

import images.ImageLoader;

public class TimeSlotCardViewHolder extends MessagesBaseViewHolder implements View.OnClickListener {
    private ImageView cardImageView;
    private View timeSlotButtonView;
    private TextView buttonTextView;
    /**
     * Receives the chosen slot; it is checked for null before use.
     */
    private InputCardListener widgetListener;
    /**
     * The last bound message; onClick reads it, so the dialog always gets the meta of the current
     * binding.
     */
    private Message message;
    private AttachmentActions cardActionListener;

    /**
     * The input card listener is also registered with the base class. The button background is
     * tinted with the theme's card button colour through an SRC_ATOP filter, and the card image is
     * clipped to the base corner radii.
     */
    public TimeSlotCardViewHolder(View itemView, ConstraintLayout statusLayout, InputCardListener actionListener, AttachmentActions cardActionListener) {
        super(itemView);
        this.setContentLayout(statusLayout);
        this.setInputCardListener(actionListener);
        this.widgetListener = actionListener;
        this.cardActionListener = cardActionListener;
        cardImageView = itemView.findViewById(R.id.siq_chat_card_image);
        ViewBackgroundUtil.clipToRoundedCorners(cardImageView, getCornerRadii());
        timeSlotButtonView = itemView.findViewById(R.id.siq_timeslot_button_view);
        timeSlotButtonView.getBackground().setColorFilter(ThemeUtils.resolveColor(timeSlotButtonView.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        buttonTextView = itemView.findViewById(R.id.siq_chat_card_button_text);
        buttonTextView.setTypeface(AppPrefs.getTitleTypeface());

    }

    @Override
    public void bindMessage(SalesIQChat chat, Message msg) {
        super.bindMessage(chat, msg);
        this.message = msg;
        MessagesAdapter.bindMessageText(getMessageTextView(), msg.getContent(), msg, isOperatorMessage(), !msg.isLastMessage());
        // The image shows only when meta, display card and image are all present; otherwise it is
        // hidden, and its click listener is still set but cannot be reached.
        if (msg.getMeta() != null && msg.getMeta().getDisplayCard() != null && msg.getMeta().getDisplayCard().getImage() != null) {
            cardImageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(cardImageView, msg.getMeta().getDisplayCard().getImage(), 10.0F);
        } else {
            cardImageView.setVisibility(View.GONE);
        }
        cardImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardActionListener.onDisplayCardImageClick(msg);
            }
        });
        // A null chat, an earlier message or any other chat status hides the button, so only the
        // newest message can open the picker.
        if (msg.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            timeSlotButtonView.setVisibility(View.VISIBLE);
            // Missing meta or input card, or a null label, falls back to the default button text.
            String proactiveMessage = msg.getMeta() != null && msg.getMeta().getInputCard() != null ? msg.getMeta().getInputCard().getLabel() : null;
            if (proactiveMessage == null) {
                buttonTextView.setText(R.string.livechat_widgets_timeslot_button);
            } else {buttonTextView.setText(proactiveMessage);}
            timeSlotButtonView.setOnClickListener(this);
        } else {
            timeSlotButtonView.setVisibility(View.GONE);
        }


    }

    /**
     * Opens the picker 200 ms after the tap. The button's context must be an AppCompatActivity for
     * the fragment manager cast to succeed. The meta is passed as JSON under "data" ("null" when
     * meta is null). The dialog is added over android.R.id.content and put on the back stack, so
     * Back removes it.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == timeSlotButtonView.getId()){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = ((androidx.appcompat.app.AppCompatActivity) (timeSlotButtonView.getContext())).getSupportFragmentManager();
                    WidgetTimeSlotDialogFragement dialogFragement = new WidgetTimeSlotDialogFragement();
                    dialogFragement.setOnTimeSlotSelectListener(new TimeSlotSelectListener() {
                        @Override
                        public void onTimeSlotSelected(String id, Message.Type type, String startTime, String endTime) {
                            // Trigger time slot select
                            if(widgetListener!=null){
                                widgetListener.sendMessageWithType(id,type,startTime,endTime);
                            }
                        }
                    });
                    Bundle arguments = new Bundle();
                    arguments.putString("data", new Gson().toJson(message.getMeta()));
                    dialogFragement.setArguments(arguments);
                    fragmentManager.beginTransaction().add(android.R.id.content, dialogFragement).addToBackStack(null).commit();
                }
            },200L);
        }
    }
}
