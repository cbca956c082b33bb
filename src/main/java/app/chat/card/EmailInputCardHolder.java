/*
 * Binds an operator message that may carry a display image and an email input row. The typed text
 * lives in the adapter's input-value table, not in this holder. onTextChanged replaces the table
 * on each edit, and bind restores the field from the table or from the input card's preset value.
 * The send click checks the table's value with Patterns.EMAIL_ADDRESS, then passes the trimmed
 * address to the listener and clears the table. The TextWatcher callbacks only run between
 * registerTextWatcher and unregisterTextWatcher.
 */
package app.chat.card;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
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

/**
 * Input card that asks for an email address. Each edit copies the full text into a one-entry table
 * under the key "value" and passes it to adapter.setInputValues. The send click reads adapter.getInputValues(), not the
 * field.
 */
public class EmailInputCardHolder extends MessagesBaseViewHolder implements TextWatcher {
    /**
     * Owns the input-value table that this holder reads and replaces; the holder keeps no copy of
     * the typed text itself.
     */
    private MessagesAdapter adapter;
    private ImageView imageView;
    private EditText emailField;
    private LinearLayout emailParent;
    private RelativeLayout sendButton;
    private TextView errorView;
    private TextView timeView;
    private ConstraintLayout typeCardLayout;
    /**
     * Receives the checked, trimmed address from the send click.
     */
    private InputCardListener listener;

    public EmailInputCardHolder(View inflate, ConstraintLayout typeCardLayout, InputCardListener listener, MessagesAdapter adapter, FragmentEventListener fragmentEventListener) {
        // The base class gets the fragment listener only when it also implements
        // AttachmentActions, and null otherwise; image clicks reach it through
        // getAttachmentActions().
        super(inflate, fragmentEventListener instanceof AttachmentActions ? (AttachmentActions) fragmentEventListener : null);
        setContentLayout(typeCardLayout);
        this.listener = listener;
        this.adapter = adapter;
        // The typeCardLayout argument is used only by setContentLayout. This field is looked up in the inflated
        // view instead.
        this.typeCardLayout = inflate.findViewById(R.id.siq_chat_card_type_input_email);
        this.imageView = inflate.findViewById(R.id.siq_chat_card_image);
        this.emailField = inflate.findViewById(R.id.siq_chat_card_input_email_edittext);
        // Gives the field a background built from the theme's card button colour and a 4 dp value
        // converted to pixels.
        this.emailField.setBackground(ThemeUtils.createBackgroundDrawable(0, ThemeUtils.resolveColor(this.emailField.getContext(), R.attr.siq_chat_card_button_backgroundcolor), AppPrefs.dpToPx(4.0F), 0, 0));
        this.emailField.setTypeface(AppPrefs.getTextTypeface());
        applyInputStyle(this.emailField);
        this.emailParent = inflate.findViewById(R.id.siq_chat_card_input_email_parent);
        this.sendButton = inflate.findViewById(R.id.siq_chat_card_input_send_button);
        this.errorView = inflate.findViewById(R.id.siq_chat_card_input_errorview);
        this.errorView.setTypeface(AppPrefs.getTextTypeface());
        this.timeView = inflate.findViewById(R.id.siq_input_email_timetextview);
        this.timeView.setTypeface(AppPrefs.getTextTypeface());
    }

    @Override
    public void bindCard(SalesIQChat chat, final Message message) {
        super.bindCard(chat, message);
        applyBackgroundColor(this.typeCardLayout, R.attr.siq_chat_message_backgroundcolor_operator);
        boolean showTimeView = true;
        // XOR with true negates isLastMessage, so the last argument is true for every message
        // except the last one.
        MessagesAdapter.setMessageContent(getMessageTextView(), message.getContent(), message, shouldFormatText(), true ^ message.isLastMessage());
        // A null meta, display card or image hides the image view. When an image is present it is
        // shown, and the time line is turned off.
        if (message.getMeta() == null || message.getMeta().getDisplayCard() == null || message.getMeta().getDisplayCard().getImage() == null) {
            this.imageView.setVisibility(View.GONE);
        } else {
            showTimeView = false;
            this.imageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(this.imageView, message.getMeta().getDisplayCard().getImage(), 12.0F);
        }
        // The listener is set again on every bind, so a recycled holder always reports the message
        // it currently shows; while the image is GONE it gets no clicks.
        this.imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EmailInputCardHolder.this.getAttachmentActions().onDisplayCardImageClick(message);
            }
        });
        // The input row shows only if all of these hold: the message is the last one, the chat is
        // non-null with status 2, 5 or 6, and the meta carries an input card. If any check fails,
        // the row is hidden.
        if (!message.isLastMessage() || chat == null || (chat.getStatus() != 2 && chat.getStatus() != 6 && chat.getStatus() != 5) || message.getMeta() == null || message.getMeta().getInputCard() == null) {
            this.emailParent.setVisibility(View.GONE);
        } else {
            showTimeView = false;
            this.emailParent.setVisibility(View.VISIBLE);
            this.emailField.setHint(message.getMeta().getInputCard().getPlaceholder());
            String savedValue = null;
            // Text typed before a rebind survives because it is kept in the adapter table rather
            // than in this recycled view.
            Hashtable<String, String> savedValues = this.adapter.getInputValues();
            if (savedValues != null) {
                savedValue = savedValues.get("value");
            }
            if (savedValue == null || savedValue.isEmpty()) {
                if (message.getMeta().getInputCard().getValue() != null) {
                    // The preset is also written to the table so a send with no edits still finds
                    // a value there.
                    Hashtable hashtable = new Hashtable();
                    hashtable.put("value", message.getMeta().getInputCard().getValue());
                    this.adapter.setInputValues(hashtable);
                    this.emailField.setText(message.getMeta().getInputCard().getValue());
                    // Moves the cursor after the last character of the restored text.
                    this.emailField.setSelection(this.emailField.getText().toString().length());
                } else {
                    this.emailField.setText(null);
                }
            } else {
                this.emailField.setText(savedValue);
                this.emailField.setSelection(this.emailField.getText().toString().length());
            }
            String trim = this.emailField.getText().toString().trim();
            showEmailError(trim.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(trim).matches(), message.getMeta());
            setupInputField(this.emailField);
            setButtonBackground(this.sendButton, AppPrefs.dpToPx(3.0F), R.attr.colorAccent);
            this.sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String value;
                    // Reads the table, not the field, so the value is the last text stored by
                    // onTextChanged or by bind.
                    Hashtable<String, String> savedValues = EmailInputCardHolder.this.adapter.getInputValues();
                    if (savedValues != null) {
                        value = savedValues.get("value");
                    } else {
                        value = null;
                    }
                    if (value != null && value.trim().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches()) {
                        EmailInputCardHolder.this.listener.sendMessageWithType(value.trim(), Message.Type.WidgetInputEmail, value.trim(), null);
                        // Clearing the table keeps the next bind from restoring an address that
                        // was already sent.
                        EmailInputCardHolder.this.adapter.setInputValues(null);
                        return;
                    }
                    EmailInputCardHolder.this.showEmailError(true, message.getMeta());
                }
            });
        }
        // showTimeView is still true only when neither the image nor the input row is visible.
        setMessageTime(message, showTimeView, this.timeView);
    }

    /**
     * With a null input card, the error view becomes visible but keeps whatever text it had.
     * Otherwise the first server-supplied error wins over the default email error string.
     */
    private void showEmailError(boolean shouldShowError, Message.Meta meta) {
        if (shouldShowError) {
            this.errorView.setVisibility(View.VISIBLE);
            if (meta.getInputCard() != null) {
                List<String> error = meta.getInputCard().getErrors();
                if (error == null || error.size() <= 0) {
                    this.errorView.setText(R.string.livechat_messages_prechatform_traditional_email_error);
                } else {
                    this.errorView.setText(error.get(0));
                }
            }
        } else {
            this.errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Edits reach the adapter table only after this call. If it is registered when bind calls
     * setText, that call also fires onTextChanged and afterTextChanged.
     */
    public void registerTextWatcher() {
        this.emailField.addTextChangedListener(this);
    }

    public void unregisterTextWatcher() {
        this.emailField.removeTextChangedListener(this);
    }

    /**
     * Any edit hides the error until the next failed send or failing bind check.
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
