package app.chat.widgets;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

import java.util.Locale;

/**
 * The location card's picker: offers the device's last known position (from any of its location providers) and, when
 * the visitor shares it, answers with "latitude, longitude" as text and as value. Without the location permission or a
 * known position it says so and closes.
 */
public class WidgetLocationDialogFragment extends WidgetPickerFragment {
    private WidgetInputListener listener;

    public void setOnLocationSelectListener(WidgetInputListener listener) {
        this.listener = listener;
    }

    @Override
    protected void showPicker() {
        Location location = lastKnownLocation(requireContext());
        if (location == null) {
            Toast.makeText(requireContext(), "Your location is not available", Toast.LENGTH_SHORT).show();
            close();
            return;
        }
        String position = String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
        Message.Meta meta = getMeta();
        String title = meta != null && meta.getInputCard() != null ? meta.getInputCard().getLabel() : null;
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(position)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onInput(position, Message.Type.WidgetLocation, position, null);
                    }
                    close();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> close())
                .setOnCancelListener(dialog -> close())
                .show();
    }

    /** The newest position any provider knows; null without the permission or a position. */
    private static Location lastKnownLocation(Context context) {
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if ((!fine && !coarse) || manager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
