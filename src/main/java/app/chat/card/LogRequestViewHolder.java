/*
 * Shows a fixed request-log info message in place of the message's own content. While the chat
 * status is 2 it also shows a button that asks the attachment actions for a log; otherwise the
 * button is hidden.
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

import prefs.AppPrefs;
import listeners.AttachmentActions;
import viewutils.ViewBackgroundUtil;

public class LogRequestViewHolder extends MessagesBaseViewHolder {
    private TextView logButton;
    private AttachmentActions chatActions;

    public LogRequestViewHolder(View itemView, ConstraintLayout parentLayout, AttachmentActions chatActions) {
        super(itemView);
        setContentLayout(parentLayout);
        this.chatActions = chatActions;
        logButton = itemView.findViewById(R.id.siq_log_button);
        float corner = getCornerRadiusPx();
        // Eight values form four x/y corner pairs: the first two corners stay square and the last
        // two get the card's corner radius.
        float[] cornerRadii = new float[]{0, 0, 0, 0, corner, corner, corner, corner};
        ViewBackgroundUtil.setBackgroundWithRadii(logButton, ThemeUtils.resolveColor(logButton.getContext(), R.attr.siq_chat_log_buttonlayout_background_color), cornerRadii);
        logButton.setTypeface(AppPrefs.getMediumTypeface());
    }

    /**
     * Does nothing when no attachment actions were passed in.
     */
    private void onLogButtonClick(View v) {
        if(chatActions != null){
            chatActions.onRequestLog();
        }
    }

    @Override
    public void bindCard(SalesIQChat chat, Message message) {
        super.bindCard(chat, message);
        // Always shows the same string resource, whatever the message content is.
        MessagesAdapter.setMessageText(getMessageTextView(), getContext().getString(R.string.livechat_requestlog_info), message, shouldFormatText());
        // The else branch hides the button, so a reused holder never keeps one from an earlier
        // bind.
        if(chat != null && chat.getStatus() == 2){
            logButton.setVisibility(View.VISIBLE);
            logButton.setOnClickListener(v -> onLogButtonClick(v));
        } else {
            logButton.setVisibility(View.GONE);
        }
    }
}
