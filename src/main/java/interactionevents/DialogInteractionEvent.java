package interactionevents;

import com.pelberen.sdk.models.interactionData.DialogData;
import com.pelberen.sdk.models.interactionData.InteractDataModel;

/**
 * A dialog or banner interaction to show.
 */
public class DialogInteractionEvent {
    public final InteractDataModel<DialogData> dialogData;

    public DialogInteractionEvent(InteractDataModel<DialogData> dialogData) {
        this.dialogData = dialogData;
    }

    public InteractDataModel<DialogData> getDialogData() {
        return dialogData;
    }
}
