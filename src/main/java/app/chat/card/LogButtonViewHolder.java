/*
 * Shows a chat message together with an inline button that opens the pre-chat form. The
 * constructor sets the button font and gives it a rounded background: the first four radius
 * entries are zero and the last four use getCornerRadius(). bind sets the message text and button
 * label. The button is visible only under one specific state of the message and chat. Clicking it
 * calls openPrechatForm on the AttachmentActions listener when one is set.
 */
package app.chat.card;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.AttachmentActions;

import prefs.AppPrefs;

import viewutils.ViewBackgroundUtil;

public class LogButtonViewHolder extends MessagesBaseViewHolder {
    private TextView logButton;
    private AttachmentActions listener;

    public LogButtonViewHolder(View itemView, ConstraintLayout parentLayout, AttachmentActions listener) {
        super(itemView);
        setParentLayout(parentLayout);
        this.listener = listener;
        logButton = itemView.findViewById(R.id.siq_log_button);
        logButton.setTypeface(AppPrefs.getMediumFont());
        // The radius is read once here, so a later change to getCornerRadius() does not reach this
        // background.
        float r = getCornerRadius();
        ViewBackgroundUtil.setRoundedBackground(logButton, ThemeUtils.getColorAttr(logButton.getContext(), R.attr.siq_chat_log_buttonlayout_background_color), new float[]{0.0f, 0.0f, 0.0f, 0.0f, r, r, r, r});
    }

    private void onLogButtonClick(View view) {
        if (listener != null) {
            listener.openPrechatForm();
        }
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        MessagesAdapter.setMessageText(getMessageTextView(), message.getContent(), message, shouldFormatText());
        logButton.setText(R.string.livechat_messages_prechatform_inline_button);
        // The button appears only on the last message, and only when its meta has hideInput true
        // and the chat status is 1, 5, 6 or 7. Any missing piece, such as null meta or a null
        // hideInput, falls through to GONE.
        if (message.isLastMessage() && message.getMeta() != null && Boolean.TRUE.equals(message.getMeta().getHideInput()) && (chat.getStatus() == 1 || chat.getStatus() == 7 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            logButton.setVisibility(View.VISIBLE);
            // The click listener is attached only when the button is shown.
            logButton.setOnClickListener((view -> onLogButtonClick(view)));
        } else {
            // Hiding the button explicitly keeps a recycled holder from showing a button left over
            // from an earlier bind.
            logButton.setVisibility(View.GONE);
        }
    }
}
