package app.chat.widgets;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * A card's picker, added over the chat screen with the card's meta as JSON under "data". It has no view of its own:
 * once started it shows its platform dialog, and it takes itself away when the visitor picked or cancelled.
 */
public abstract class WidgetPickerFragment extends Fragment {
    private boolean shown;

    /** The card's meta from the "data" argument; null without one. */
    protected Message.Meta getMeta() {
        Bundle arguments = getArguments();
        String data = arguments != null ? arguments.getString("data") : null;
        if (data == null) {
            return null;
        }
        try {
            return new Gson().fromJson(data, Message.Meta.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!shown) {
            shown = true;
            showPicker();
        }
    }

    /** Shows the picker; it must call {@link #close()} when done. */
    protected abstract void showPicker();

    /** Takes the picker off the screen and off the back stack. */
    protected void close() {
        if (!isAdded()) {
            return;
        }
        FragmentManager manager = getParentFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            manager.beginTransaction().remove(this).commit();
        }
    }
}
