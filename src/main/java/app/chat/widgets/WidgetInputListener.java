package app.chat.widgets;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/** Gets what the visitor picked in a card's picker: the text to show, the card's type, the value to send and its extra data. */
public interface WidgetInputListener {
    void onInput(String text, Message.Type type, String value, String meta);
}
