package app.chat.widgets;

import androidx.appcompat.app.AlertDialog;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The time slot card's picker: a list of the card's slots (its input card's options, else its values), such as
 * "10:00 - 10:30". The picked slot is answered with its start and end, split at its dash.
 */
public class WidgetTimeSlotDialogFragement extends WidgetPickerFragment {
    private TimeSlotSelectListener listener;

    public void setOnTimeSlotSelectListener(TimeSlotSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void showPicker() {
        Message.Meta meta = getMeta();
        List<String> slots = new ArrayList<>();
        if (meta != null && meta.getInputCard() != null) {
            List<String> source = meta.getInputCard().getOptions() != null ? meta.getInputCard().getOptions() : meta.getInputCard().getValues();
            if (source != null) {
                slots.addAll(source);
            }
        }
        if (slots.isEmpty()) {
            close();
            return;
        }
        String title = meta.getInputCard().getLabel();
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setItems(slots.toArray(new String[0]), (dialog, which) -> {
                    String slot = slots.get(which);
                    int dash = slot.indexOf('-');
                    String start = dash > 0 ? slot.substring(0, dash).trim() : slot.trim();
                    String end = dash > 0 ? slot.substring(dash + 1).trim() : null;
                    if (listener != null) {
                        listener.onTimeSlotSelected(slot, Message.Type.WidgetTimeSlots, start, end);
                    }
                    close();
                })
                .setOnCancelListener(dialog -> close())
                .show();
    }
}
