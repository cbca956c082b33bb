/*
 * Holds one dialog interaction model with a mutable dismissed flag, false at creation, and the
 * wall-clock milliseconds at which the state was built.
 */
package app.interaction;

import com.pelberen.sdk.models.interactionData.DialogData;
import com.pelberen.sdk.models.interactionData.InteractDataModel;

public class DialogState {
    public final InteractDataModel<DialogData> dialog;
    public boolean dismissed = false;
    private long createdAt;
    public DialogState(InteractDataModel<DialogData> dialog) {
        this.dialog = dialog;
        this.createdAt = System.currentTimeMillis();
    }
}
