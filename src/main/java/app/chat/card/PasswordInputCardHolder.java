/*
 * Binds an operator message with an optional display image, plus a password row with a show/hide
 * toggle and a submit button. Edits go into the adapter's input-value table through onTextChanged.
 * bind restores the field only from that table and never from the card's preset value. The submit
 * click checks the field's own text rather than the table. It then sends a masked display string
 * with the real text as the value, and clears the table. The TextWatcher callbacks only run
 * between registerTextWatcher and unregisterTextWatcher.
 */
package app.chat.card;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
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

public class PasswordInputCardHolder extends MessagesBaseViewHolder implements TextWatcher {
    /**
     * Owns the input-value table that this holder reads and replaces.
     */
    private MessagesAdapter adapter;
    private EditText passwordField;
    private LinearLayout passwordParent;
    private RelativeLayout visibilityLayout;
    private LinearLayout buttonLayout;
    private ImageView visibilityIcon;
    private ImageView imageView;
    private TextView buttonText;
    private TextView errorView;
    private TextView timeView;
    /**
     * Receives the masked text and the real password from the submit click.
     */
    private InputCardListener listener;
    private ConstraintLayout typeCardLayout;

    public PasswordInputCardHolder(View inflate, ConstraintLayout typeCardLayout, InputCardListener listener, MessagesAdapter adapter, FragmentEventListener fragmentEventListener) {
        // The base class gets the fragment listener only when it also implements
        // AttachmentActions, and null otherwise; image clicks go through getAttachmentActions().
        super(inflate, fragmentEventListener instanceof AttachmentActions ? (AttachmentActions) fragmentEventListener : null);
        setContentLayout(typeCardLayout);
        this.listener = listener;
        this.adapter = adapter;
        // The typeCardLayout argument goes only to setContentLayout; this field is looked up in the inflated
        // view.
        this.typeCardLayout = inflate.findViewById(R.id.siq_chat_card_type_input_password);
        this.imageView = inflate.findViewById(R.id.siq_chat_card_image);
        this.passwordParent = inflate.findViewById(R.id.siq_chat_card_input_password_parent);
        this.passwordField = inflate.findViewById(R.id.siq_chat_card_input_password_edittext);
        // Gives the field a background built from the theme's card button colour and a 4 dp value
        // converted to pixels.
        this.passwordField.setBackground(ThemeUtils.createBackgroundDrawable(0, ThemeUtils.resolveColor(this.passwordField.getContext(), R.attr.siq_chat_card_button_backgroundcolor), AppPrefs.dpToPx(4.0F), 0, 0));
        this.passwordField.setTypeface(AppPrefs.getTextTypeface());
        applyInputStyle(this.passwordField);
        this.buttonLayout = inflate.findViewById(R.id.siq_chat_card_button);
        // Tints the button's existing background drawable with the card button colour. SRC_ATOP
        // keeps the drawable's shape and replaces only its colour.
        Drawable background = this.buttonLayout.getBackground();
        int buttonColor = ThemeUtils.resolveColor(this.buttonLayout.getContext(), R.attr.siq_chat_card_button_backgroundcolor);
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        background.setColorFilter(buttonColor, mode);
        this.buttonText = inflate.findViewById(R.id.siq_chat_card_button_text);
        // The button label uses the accent colour, so it stands out against the tinted background.
        this.buttonText.setTextColor(ThemeUtils.resolveColor(this.buttonLayout.getContext(), R.attr.colorAccent));
        this.buttonText.setTypeface(AppPrefs.getButtonTypeface());
        this.visibilityLayout = inflate.findViewById(R.id.siq_chat_card_input_password_visibilityLayout);
        this.visibilityIcon = inflate.findViewById(R.id.siq_chat_card_input_password_visibilityIcon);
        // Reuses the same SRC_ATOP mode for the visibility icon's tint.
        this.visibilityIcon.setColorFilter(ThemeUtils.resolveColor(this.visibilityIcon.getContext(), R.attr.siq_chat_password_visibility_iconcolor), mode);
        this.errorView = inflate.findViewById(R.id.siq_chat_card_input_errorview);
        this.errorView.setTypeface(AppPrefs.getTextTypeface());
        this.timeView = inflate.findViewById(R.id.siq_input_password_timetextview);
        this.timeView.setTypeface(AppPrefs.getTextTypeface());
    }

    @Override
    public void bindCard(SalesIQChat chat, final Message message) {
        super.bindCard(chat, message);
        applyBackgroundColor(this.typeCardLayout, R.attr.siq_chat_message_backgroundcolor_operator);
        boolean showTimeView = true;
        // XOR with true negates isLastMessage, so the last argument is true for every message
        // except the last.
        MessagesAdapter.setMessageContent(getMessageTextView(), message.getContent(), message, shouldFormatText(), true ^ message.isLastMessage());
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
                PasswordInputCardHolder.this.getAttachmentActions().onDisplayCardImageClick(message);
            }
        });
        // Both the field row and the submit button are hidden unless all of these hold: the
        // message is the last one, the chat is non-null with status 2, 5 or 6, and the meta
        // carries an input card.
        if (!message.isLastMessage() || chat == null || (chat.getStatus() != 2 && chat.getStatus() != 6 && chat.getStatus() != 5) || message.getMeta() == null || message.getMeta().getInputCard() == null) {
            this.passwordParent.setVisibility(View.GONE);
            this.buttonLayout.setVisibility(View.GONE);
        } else {
            showTimeView = false;
            this.passwordParent.setVisibility(View.VISIBLE);
            this.passwordField.setHint(message.getMeta().getInputCard().getPlaceholder());
            this.buttonLayout.setVisibility(View.VISIBLE);
            // Hides any error left from an earlier bind.
            this.errorView.setVisibility(View.GONE);
            String savedValue = null;
            Hashtable<String, String> savedValues = this.adapter.getInputValues();
            if (savedValues != null) {
                savedValue = savedValues.get("value");
            }
            // Only a non-empty saved value is restored, so an empty or null table always gives an
            // empty field, even when the card has a preset value.
            if (savedValue == null || savedValue.length() <= 0) {
                this.passwordField.setText(null);
            } else {
                this.passwordField.setText(savedValue);
                this.passwordField.setSelection(this.passwordField.getText().toString().length());
            }
            // A null transformation means the text is shown in plain form. The click then masks it
            // and shows the salesiq_visibility icon. Otherwise it removes the mask and shows
            // salesiq_visibility_off. Each branch moves the cursor back to the end and sets the
            // tint again for the new drawable.
            this.visibilityLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (PasswordInputCardHolder.this.passwordField.getTransformationMethod() == null) {
                        PasswordInputCardHolder.this.passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        PasswordInputCardHolder.this.passwordField.setSelection(PasswordInputCardHolder.this.passwordField.getText().length());
                        PasswordInputCardHolder.this.visibilityIcon.setImageDrawable(PasswordInputCardHolder.this.visibilityIcon.getContext().getResources().getDrawable(R.drawable.salesiq_visibility));
                        PasswordInputCardHolder.this.visibilityIcon.setColorFilter(ThemeUtils.resolveColor(PasswordInputCardHolder.this.visibilityIcon.getContext(), R.attr.siq_chat_password_visibility_iconcolor), PorterDuff.Mode.SRC_ATOP);
                        return;
                    }
                    PasswordInputCardHolder.this.passwordField.setTransformationMethod(null);
                    PasswordInputCardHolder.this.passwordField.setSelection(PasswordInputCardHolder.this.passwordField.getText().length());
                    PasswordInputCardHolder.this.visibilityIcon.setImageDrawable(PasswordInputCardHolder.this.visibilityIcon.getContext().getResources().getDrawable(R.drawable.salesiq_visibility_off));
                    PasswordInputCardHolder.this.visibilityIcon.setColorFilter(ThemeUtils.resolveColor(PasswordInputCardHolder.this.visibilityIcon.getContext(), R.attr.siq_chat_password_visibility_iconcolor), PorterDuff.Mode.SRC_ATOP);
                }
            });
            this.buttonLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Checks the field's text, not the adapter table. Any non-empty text passes,
                    // even spaces only, and it is sent untrimmed. Example: "  " is sent as is,
                    // while "" shows the password error.
                    if (PasswordInputCardHolder.this.passwordField == null || PasswordInputCardHolder.this.passwordField.getText() == null || PasswordInputCardHolder.this.passwordField.getText().length() <= 0) {
                        PasswordInputCardHolder.this.errorView.setVisibility(View.VISIBLE);
                        PasswordInputCardHolder.this.errorView.setText(R.string.livechat_widgets_input_password_error);
                        return;
                    }
                    // The chat shows a masked text; the typed password is passed as the value.
                    PasswordInputCardHolder.this.listener.sendMessageWithType("********", Message.Type.WidgetInputName, PasswordInputCardHolder.this.passwordField.getText().toString(), null);
                    // Clearing the table keeps the next bind from restoring a password that was
                    // already sent.
                    PasswordInputCardHolder.this.adapter.setInputValues(null);
                }
            });
        }
        // Runs in both branches, unlike in the name and email cards, where setupInputField is called only when
        // the row is shown.
        setupInputField(this.passwordField);
        // showTimeView is still true only when neither the image nor the input row is visible.
        setMessageTime(message, showTimeView, this.timeView);
    }

    /**
     * Edits reach the adapter table only after this call. While it is registered, setText in bind
     * also fires the watcher callbacks.
     */
    public void registerTextWatcher() {
        this.passwordField.addTextChangedListener(this);
    }

    public void unregisterTextWatcher() {
        this.passwordField.removeTextChangedListener(this);
    }

    /**
     * Any edit hides the error until the next empty submit.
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
