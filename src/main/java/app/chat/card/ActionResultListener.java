/*
 * Relays a custom action handler's outcome back to a display card. Each callback records a success
 * or failure state for its request through notifyActionResult, then asks the holder's current
 * actions adapter to redraw.
 */
package app.chat.card;

import com.zoho.livechat.android.ClientActionRequest;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

import app.chat.card.DisplayCardViewHolder.ActionsAdapter;

class ActionResultListener implements SalesIQCustomActionListener {
    final ActionsAdapter actionsAdapter;
    final ClientActionRequest request;

    ActionResultListener(ActionsAdapter actionsAdapter, ClientActionRequest request) {
        this.actionsAdapter = actionsAdapter;
        this.request = request;
    }

    @Override
    public void onFailure() {
        // The variants without a message pass null, so when the result is shown the row keeps its
        // plain label and accent colour.
        actionsAdapter.notifyActionResult(actionsAdapter.message, request, "failure", null);
        // Refreshing through the holder reaches whichever adapter it shows now, not only the one
        // that started the request.
        actionsAdapter.displayCardViewHolder.actionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSuccess() {
        actionsAdapter.notifyActionResult(actionsAdapter.message, request, "success", null);
        actionsAdapter.displayCardViewHolder.actionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure(String message) {
        actionsAdapter.notifyActionResult(actionsAdapter.message, request, "failure", message);
        actionsAdapter.displayCardViewHolder.actionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSuccess(String message) {
        actionsAdapter.notifyActionResult(actionsAdapter.message, request, "success", message);
        actionsAdapter.displayCardViewHolder.actionsAdapter.notifyDataSetChanged();
    }
}
