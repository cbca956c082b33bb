package interactionevents;

import com.pelberen.sdk.models.interactionData.FormData;
import com.pelberen.sdk.models.interactionData.InteractDataModel;

/**
 * A form interaction to show; entityPicker is true for an entity picker.
 */
public class FormInteractionEvent {
    public final InteractDataModel<FormData> formData;
    public final boolean entityPicker;

    public FormInteractionEvent(InteractDataModel<FormData> formData, boolean entityPicker) {
        this.formData = formData;
        this.entityPicker = entityPicker;
    }

    public InteractDataModel<FormData> getFormData() {
        return formData;
    }

    public boolean isEntityPicker() {
        return entityPicker;
    }
}
