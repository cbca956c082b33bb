/*
 * Lets the user pick a date and then a time through two Android dialogs shown in sequence, writing
 * both into one Calendar. The date dialog's callback opens the time dialog, and the time dialog's
 * callback hands the same mutated Calendar to the caller's andThen. The optional CancelListener is
 * attached to the date dialog only when one is supplied. A separate helper formats a Calendar
 * using the device's date and time formats.
 */
package datetime

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.text.format.DateFormat
import android.widget.DatePicker
import android.widget.TimePicker
import java.util.Calendar
import java.util.GregorianCalendar

class DateTimePicker(private val context: Context,
                     private val listener: CancelListener? = null) {

    interface CancelListener {
        fun onCancel()
    }

    /**
     * Combines the locale's short date format and its time format, which follow the device's 12-
     * or 24-hour setting, separated by one space.
     */
    fun formatDateTime(calendar: Calendar) : CharSequence {
        return DateFormat.getDateFormat(context).format(calendar.time) + " " +
               DateFormat.getTimeFormat(context).format(calendar.time)
    }

    /**
     * The default argument is a new GregorianCalendar set to the current moment. The caller's
     * Calendar object is mutated in place rather than copied, and andThen runs only after both
     * dialogs are confirmed.
     */
    fun pickDateTime(calendar: Calendar = GregorianCalendar(), andThen: (Calendar) -> Unit) {
        showDatePicker(calendar) { deliverCalendar(andThen, it) }
    }

    /**
     * Despite the name, this delivers nothing directly; it chains the date result into the time
     * dialog, which later calls andThen.
     */
    private fun deliverCalendar(andThen: (Calendar) -> Unit, calendar: Calendar) {
        showTimePicker(calendar, andThen)
    }

    private fun showDatePicker(calendar: Calendar, andThen: (Calendar) -> Unit) {
        val dialog = DatePickerDialog(
            context,
            { view, year, month, day -> applyDate(calendar, andThen, view, year, month, day) },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )

        // Registered only when a listener exists, so a dismissed date dialog with no listener ends
        // the flow silently.
        listener?.let { dialog.setOnCancelListener { di -> notifyCancel(di) } }

        dialog.show()
    }

    private fun applyDate(calendar: Calendar, andThen: (Calendar) -> Unit, view: DatePicker, year: Int, month: Int, day: Int) {
        // Month is zero-based, as DatePicker reports it. The hour, minute, seconds and
        // milliseconds keep their previous values until the time step runs.
        calendar.set(year, month, day)
        andThen(calendar)
    }

    private fun notifyCancel(dialogInterface: DialogInterface) {
        listener?.onCancel()
    }

    private fun showTimePicker(calendar: Calendar, andThen: (Calendar) -> Unit) {
        TimePickerDialog(
            context,
            { view, hour, minute -> applyTime(calendar, andThen, view, hour, minute) },
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(context)
        ).show()
    }

    private fun applyTime(calendar: Calendar, andThen: (Calendar) -> Unit, view: TimePicker, hour: Int, minute: Int) {
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        // Seconds and milliseconds are left as they were in the incoming Calendar; with the
        // default Calendar they keep the values from its creation time.
        calendar.set(Calendar.MINUTE, minute)
        andThen(calendar)
    }
}
