package app.chat.widgets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The calendar card's picker: a date, and then a time when the card's input type asks for one ("datetime", "time").
 * It answers with the picked moment as shown to the visitor, and as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm" for the bot.
 */
public class WidgetCalenderDialogFragement extends WidgetPickerFragment {
    private WidgetInputListener listener;

    public void setOnInputListener(WidgetInputListener listener) {
        this.listener = listener;
    }

    @Override
    protected void showPicker() {
        Message.Meta meta = getMeta();
        String inputType = meta != null && meta.getInputCard() != null ? meta.getInputCard().getType() : null;
        boolean withTime = inputType != null && inputType.toLowerCase(Locale.ROOT).contains("time");
        Calendar picked = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (view, year, month, day) -> {
            picked.set(year, month, day);
            if (withTime) {
                TimePickerDialog timeDialog = new TimePickerDialog(requireContext(), (timeView, hour, minute) -> {
                    picked.set(Calendar.HOUR_OF_DAY, hour);
                    picked.set(Calendar.MINUTE, minute);
                    deliver(picked, true);
                }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), DateFormat.is24HourFormat(requireContext()));
                timeDialog.setOnCancelListener(d -> close());
                timeDialog.show();
            } else {
                deliver(picked, false);
            }
        }, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        dialog.setOnCancelListener(d -> close());
        dialog.show();
    }

    private void deliver(Calendar picked, boolean withTime) {
        String shown = (withTime ? DateFormat.getMediumDateFormat(requireContext()).format(picked.getTime()) + " "
                + DateFormat.getTimeFormat(requireContext()).format(picked.getTime())
                : DateFormat.getMediumDateFormat(requireContext()).format(picked.getTime()));
        String value = new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", Locale.US).format(picked.getTime());
        if (listener != null) {
            listener.onInput(shown, Message.Type.WidgetCalendar, value, null);
        }
        close();
    }
}
