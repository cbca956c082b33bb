/*
 * Binds an operator message with an optional display image and a name input row. The typed name
 * lives in the adapter's input-value table. onTextChanged replaces the table on each edit, and
 * bind restores the field from the table or from the card's preset value. The send click reads the
 * table back and rejects blank text. Otherwise it sends the trimmed name to the listener and
 * clears the table. Unlike the email card, any non-blank text is accepted, with no format check.
 */
package app.chat.card;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.AttachmentActions;
import listeners.FragmentEventListener;
import listeners.InputCardListener;

import prefs.AppPrefs;
import images.ImageLoader;

import java.util.Hashtable;
import java.util.List;

public class NameInputCardHolder extends MessagesBaseViewHolder implements TextWatcher {
    private ImageView imageView;
    /**
     * Owns the input-value table that this holder reads and replaces.
     */
    private MessagesAdapter adapter;
    private EditText nameField;
    private LinearLayout nameParent;
    private RelativeLayout sendButton;
    private ImageView sendIcon;
    private TextView errorView;
    private TextView timeView;
    /**
     * Receives the trimmed name from the send click.
     */
    private InputCardListener listener;

    /**
     * The typeCardLayout argument is used only by setContentLayout and is not kept.
     */
    public NameInputCardHolder(View inflate, ConstraintLayout typeCardLayout, InputCardListener listener, MessagesAdapter adapter, FragmentEventListener fragmentEventListener) {
        // The base class gets the fragment listener only when it also implements
        // AttachmentActions, and null otherwise; image clicks go through getAttachmentActions().
        super(inflate, fragmentEventListener instanceof AttachmentActions ? (AttachmentActions) fragmentEventListener : null);
        setContentLayout(typeCardLayout);
        this.listener = listener;
        this.adapter = adapter;
        this.imageView = inflate.findViewById(R.id.siq_chat_card_image);
        this.nameField = inflate.findViewById(R.id.siq_chat_card_input_name_edittext);
        // Gives the field a background built from the theme's card button colour and a 4 dp value
        // converted to pixels.
        this.nameField.setBackground(ThemeUtils.createBackgroundDrawable(0, ThemeUtils.resolveColor(this.nameField.getContext(), R.attr.siq_chat_card_button_backgroundcolor), AppPrefs.dpToPx(4.0F), 0, 0));
        this.nameField.setTypeface(AppPrefs.getTextTypeface());
        applyInputStyle(this.nameField);
        this.nameParent = inflate.findViewById(R.id.siq_chat_card_input_name_parent);
        this.sendButton = inflate.findViewById(R.id.siq_chat_card_input_send_button);
        this.sendIcon = inflate.findViewById(R.id.siq_chat_card_input_send_button_icon);
        // Tints the send icon with the theme's input-card send-button icon colour.
        this.sendIcon.setColorFilter(ThemeUtils.resolveColor(this.sendIcon.getContext(), R.attr.siq_chat_message_inputcard_sendbutton_iconcolor));
        this.errorView = inflate.findViewById(R.id.siq_chat_card_input_errorview);
        this.errorView.setTypeface(AppPrefs.getTextTypeface());
        this.timeView = inflate.findViewById(R.id.siq_input_name_timetextview);
        this.timeView.setTypeface(AppPrefs.getTextTypeface());
    }

    @Override
    public void bindCard(SalesIQChat chat, final Message message) {
        super.bindCard(chat, message);
        // XOR with true negates isLastMessage, so the last argument is true for every message
        // except the last.
        MessagesAdapter.setMessageContent(getMessageTextView(), message.getContent(), message, shouldFormatText(), true ^ message.isLastMessage());
        boolean showTimeView = true;
        // A null meta, display card or image hides the image view; a present image is shown and
        // turns the time line off.
        if (message.getMeta() == null || message.getMeta().getDisplayCard() == null || message.getMeta().getDisplayCard().getImage() == null) {
            this.imageView.setVisibility(View.GONE);
        } else {
            showTimeView = false;
            this.imageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(this.imageView, message.getMeta().getDisplayCard().getImage(), 10.0F);
        }
        // The listener is set again on every bind so a recycled holder reports its current
        // message; a GONE image gets no clicks.
        this.imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NameInputCardHolder.this.getAttachmentActions().onDisplayCardImageClick(message);
            }
        });
        // The row shows only if the message is the last one, the chat is non-null with status 2, 5
        // or 6, and the meta carries an input card. If any check fails, the row is hidden.
        if (!message.isLastMessage() || chat == null || (chat.getStatus() != 2 && chat.getStatus() != 6 && chat.getStatus() != 5) || message.getMeta() == null || message.getMeta().getInputCard() == null) {
            this.nameParent.setVisibility(View.GONE);
        } else {
            showTimeView = false;
            this.nameParent.setVisibility(View.VISIBLE);
            this.nameField.setHint(message.getMeta().getInputCard().getPlaceholder());
            // Hides any error left from an earlier bind; this card does not re-check the restored
            // text at bind time.
            this.errorView.setVisibility(View.GONE);
            String savedValue = null;
            Hashtable<String, String> savedValues = this.adapter.getInputValues();
            if (savedValues != null) {
                savedValue = savedValues.get("value");
            }
            // The field is filled in this order: a non-empty saved value, then the card's preset,
            // then nothing. Example: an empty table with preset "abc" writes "abc" to both the
            // table and the field.
            if (savedValue == null || savedValue.length() <= 0) {
                if (message.getMeta().getInputCard().getValue() != null) {
                    // Writing the preset to the table lets a send with no edits still find a
                    // value.
                    Hashtable hashtable = new Hashtable();
                    hashtable.put("value", message.getMeta().getInputCard().getValue());
                    this.adapter.setInputValues(hashtable);
                    this.nameField.setText(message.getMeta().getInputCard().getValue());
                    this.nameField.setSelection(this.nameField.getText().toString().length());
                } else {
                    this.nameField.setText(null);
                }
            } else {
                this.nameField.setText(savedValue);
                this.nameField.setSelection(this.nameField.getText().toString().length());
            }
            setupInputField(this.nameField);
            setButtonBackground(this.sendButton, AppPrefs.dpToPx(3.0F), R.attr.colorAccent);
            this.sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String value;
                    // Reads the table, not the field, so the value is the last text stored by
                    // onTextChanged or by bind.
                    Hashtable<String, String> savedValues = NameInputCardHolder.this.adapter.getInputValues();
                    if (savedValues != null) {
                        value = savedValues.get("value");
                    } else {
                        value = null;
                    }
                    // Blank means null, empty or whitespace only. Example: "   " trims to length 0
                    // and shows the error, while "  abc " is sent as "abc".
                    if (value == null || value.trim().length() <= 0) {
                        NameInputCardHolder.this.errorView.setVisibility(View.VISIBLE);
                        // Meta and input card are non-null here because the row is only shown when
                        // both exist. The first server error, if any, replaces the default name
                        // error.
                        List<String> error = message.getMeta().getInputCard().getErrors();
                        if (error == null || error.size() <= 0) {
                            NameInputCardHolder.this.errorView.setText(R.string.livechat_messages_prechatform_traditional_name_error);
                            return;
                        }
                        NameInputCardHolder.this.errorView.setText(String.valueOf(error.get(0)));
                        return;
                    }
                    NameInputCardHolder.this.listener.sendMessageWithType(value.trim(), Message.Type.WidgetInputName, value.trim(), null);
                    // Clearing the table keeps the next bind from restoring a name that was
                    // already sent.
                    NameInputCardHolder.this.adapter.setInputValues(null);
                }
            });
        }
        // showTimeView is still true only when neither the image nor the input row is visible.
        setMessageTime(message, showTimeView, this.timeView);
    }

    /**
     * Edits reach the adapter table only after this call. While it is registered, setText in bind
     * also fires the watcher callbacks.
     */
    public void registerTextWatcher() {
        this.nameField.addTextChangedListener(this);
    }

    public void unregisterTextWatcher() {
        this.nameField.removeTextChangedListener(this);
    }

    /**
     * Any edit hides the error until the next failed send.
     */
    public void afterTextChanged(Editable editable) {
        this.errorView.setVisibility(View.GONE);
    }

    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    /**
     * A new one-entry table replaces the adapter's table on every change, so no earlier key
     * survives.
     */
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("value", charSequence.toString());
        this.adapter.setInputValues(hashtable);
    }
}
