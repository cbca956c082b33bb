/*
 * Shows one chat info line. bind clears the text and, only when both the message's info message
 * and the chat are present, sets the spannable that MessagesUtil builds from the chat status and
 * that info message.
 */
package app.chat.card;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessagesUtil;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;

public class InfoMessageHolder extends MessagesBaseViewHolder {
    public TextView infoText;

    public InfoMessageHolder(View inflate) {
        super(inflate);
        TextView textView = inflate.findViewById(R.id.siq_info_msg);
        this.infoText = textView;
        // LinkMovementMethod lets links inside the spannable respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void bindInfoMessage(SalesIQChat chat, Message message) {
        // Clearing first keeps a recycled holder from showing an earlier row's text when the info
        // message, the chat or the built spannable is null.
        this.infoText.setText((CharSequence) null);
        Message.InfoMessage infoMessage = message.getInfoMessage();
        if (!(infoMessage == null || chat == null)) {
            Spannable spannable = MessagesUtil.getInfoMessageText(this.infoText.getContext(), chat.getStatus(), infoMessage, true);
            if (spannable != null) {
                this.infoText.setText(spannable);
            }
        }
    }
}
