package app.chat.widgets;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/** Gets the time slot the visitor picked: its id (the slot as shown), the card's type and the slot's start and end. */
public interface TimeSlotSelectListener {
    void onTimeSlotSelected(String id, Message.Type type, String startTime, String endTime);
}
