/*
 * Renders a chat card that asks the user for a URL. It shows the message text, an optional
 * display-card image and, while the card is active, an input field with a send button. The draft
 * text lives in the MessagesAdapter's input values, under the key "value", and not in this holder.
 * Because the holder is its own TextWatcher, every edit writes that key and hides the error. The
 * send button reads the key, checks it against Patterns.WEB_URL, and sends through
 * InputCardListener. If the watcher is attached while bind calls setText, that programmatic text
 * is recorded in the adapter as well.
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
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.AttachmentActions;
import listeners.InputCardListener;

import prefs.AppPrefs;

import images.ImageLoader;

import java.util.Hashtable;
import java.util.List;

public class UrlInputViewHolder extends MessagesBaseViewHolder implements TextWatcher {

    private ImageView cardImage;
    private LinearLayout inputParent;
    private EditText urlInput;
    private RelativeLayout sendButton;
    private TextView errorView;
    private TextView timeView;
    private InputCardListener inputListener;
    /**
     * The adapter's input table outlives this recycled holder, so a draft survives scrolling away
     * and rebinding.
     */
    private MessagesAdapter messagesAdapter;

    public UrlInputViewHolder(View itemView, ConstraintLayout parentLayout, InputCardListener inputListener, MessagesAdapter messagesAdapter, AttachmentActions listener) {
        super(itemView, listener);
        setParentLayout(parentLayout);
        this.inputListener = inputListener;
        this.messagesAdapter = messagesAdapter;
        cardImage = itemView.findViewById(R.id.siq_chat_card_image);
        urlInput = itemView.findViewById(R.id.siq_chat_card_input_url_edittext);
        urlInput.setBackground(ThemeUtils.createDrawable(0,
                ThemeUtils.getColorAttr(urlInput.getContext(), R.attr.siq_chat_card_button_backgroundcolor),
                AppPrefs.dpToPx(4.0F), 0, 0));
        urlInput.setTypeface(AppPrefs.getRegularFont());
        applyInputStyle(urlInput);
        inputParent = itemView.findViewById(R.id.siq_chat_card_input_url_parent);
        sendButton = itemView.findViewById(R.id.siq_chat_card_input_send_button);
        errorView = itemView.findViewById(R.id.siq_chat_card_input_errorview);
        errorView.setTypeface(AppPrefs.getRegularFont());
        timeView = itemView.findViewById(R.id.siq_input_url_timetextview);
        timeView.setTypeface(AppPrefs.getRegularFont());
    }

    /**
     * The first server-supplied error takes priority, with the default URL error as the fallback.
     * If inputCard is null, the view is made visible but its text is left unchanged.
     */
    private void showError(boolean show, Message.Meta meta) {
        if (show) {
            errorView.setVisibility(View.VISIBLE);
            if (meta.getInputCard()!= null) {
                List<String> error = meta.getInputCard().getErrors();
                if (error != null && error.size() > 0) {
                    errorView.setText(String.valueOf(error.get(0)));
                } else {
                    errorView.setText(R.string.livechat_widgets_input_url_error);
                }
            }
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(SalesIQChat chat, final Message message) {
        super.bind(chat, message);
        // This ends up true only when both the input area and the card image are hidden; it is
        // passed to setMessageTime.
        boolean hidePreviewView = false;
        boolean noCardImage;
        MessagesAdapter.setCardMessageText(getMessageTextView(), message.getContent(), message, shouldFormatText(), !message.isLastMessage());
        // The image is shown only when meta, displayCard and its image are all non-null. Otherwise
        // it is hidden, and noCardImage is recorded for the time layout.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(cardImage, message.getMeta().getDisplayCard().getImage(), 10.0F);
            noCardImage = false;
        } else {
            cardImage.setVisibility(View.GONE);
            noCardImage = true;
        }
        // The click listener is set even when the image is GONE, where it cannot receive taps.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMessageActions().onDisplayCardImageClick(message);
            }
        });
        // The input is active only on the last message of a non-null chat whose status is 2, 5 or
        // 6, and only when the meta has an inputCard.
        if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta() != null && message.getMeta().getInputCard() != null) {
            inputParent.setVisibility(View.VISIBLE);
            urlInput.setHint(message.getMeta().getInputCard().getPlaceholder());
            // A draft held by the adapter takes priority over the card's default value. For
            // example, if the user typed "exa" and the row was rebound, "exa" is restored.
            Hashtable<String, String> actions = messagesAdapter.getInputValues();
            String input = null;
            if (actions != null) {
                input = actions.get("value");
            }
            if (input != null && input.length() > 0) {
                urlInput.setText(input);
                // Moving the cursor to the end of the restored text lets typing continue from
                // there.
                urlInput.setSelection(urlInput.getText().toString().length());
            } else {
                if(message.getMeta().getInputCard().getValue() != null) {
                    // The default value is also stored in the adapter, so the send button finds it
                    // even if the user never edits the field.
                    Hashtable<String, String> action = new Hashtable<>();
                    action.put("value", message.getMeta().getInputCard().getValue());
                    messagesAdapter.setInputValues(action);
                    urlInput.setText(message.getMeta().getInputCard().getValue());
                    urlInput.setSelection(urlInput.getText().toString().length());
                } else {
                    // Clearing the field removes any text left in a recycled holder.
                    urlInput.setText(null);
                }
            }
            // Posting defers the focus and keyboard request until after the current bind pass has
            // run on the view's message queue.
            urlInput.post(new Runnable() {
                @Override
                public void run() {
                    urlInput.requestFocus();
                    LiveChatUtil.showKeyboard(urlInput);
                }
            });
            // An empty field shows no error, while non-empty text that fails WEB_URL, such as "abc
            // def", shows one at once.
            String urlVal = urlInput.getText().toString().trim();
            boolean hasError = false;
            if (urlVal.length() > 0 && !Patterns.WEB_URL.matcher(urlVal).matches()) {
                hasError = true;
            }
            showError(hasError, message.getMeta());
            setupInputField(urlInput);
            setButtonBackground(sendButton, AppPrefs.dpToPx(3.0F), R.attr.colorAccent);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button reads the adapter's stored value rather than the EditText, so it
                    // depends on the watcher or the prefill having stored the text.
                    Hashtable<String, String> actions = messagesAdapter.getInputValues();
                    String input = null;
                    if (actions != null) {
                        input = actions.get("value");
                    }
                    // The value is trimmed before both the check and the send, so " example.com "
                    // goes out as "example.com". The adapter values are then cleared so the next
                    // card starts empty.
                    if (input != null && input.trim().length() > 0 && Patterns.WEB_URL.matcher(input.trim()).matches()) {
                        inputListener.sendMessageWithType(input.trim(), Message.Type.WidgetInputUrl, input.trim(), null);
                        messagesAdapter.setInputValues(null);
                    } else {
                        // A missing, blank or invalid value only shows the error and sends
                        // nothing.
                        showError(true, message.getMeta());
                    }
                }
            });
        } else {
            inputParent.setVisibility(View.GONE);
            // The time layout is told to hide the preview only when there is also no card image.
            hidePreviewView = noCardImage;
        }
        setMessageTime(message, hidePreviewView, timeView);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Each change replaces the whole table with a new one that holds only "value".
        Hashtable<String, String> action = new Hashtable<>();
        action.put("value", charSequence.toString());
        messagesAdapter.setInputValues(action);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any edit hides the error; it reappears only when send fails or the holder is rebound.
        errorView.setVisibility(View.GONE);
    }

    public void detachTextWatcher() {
        // After removal, edits no longer reach onTextChanged, so the adapter's input values stop
        // following this field.
        urlInput.removeTextChangedListener(this);
    }

    public void attachTextWatcher() {
        // Once added, each change to the field, including setText calls made in bind, is written
        // to the adapter's input values.
        urlInput.addTextChangedListener(this);
    }
}
