/*
 * Pairs a form interaction model with a submitted flag; both fields are public and can be
 * reassigned after construction.
 */
package app.interaction;

import com.pelberen.sdk.models.interactionData.FormData;
import com.pelberen.sdk.models.interactionData.InteractDataModel;

public class FormState {
    public InteractDataModel<FormData> form;
    public boolean submitted;
    public FormState(InteractDataModel<FormData> form, boolean submitted) {
        this.form = form;
        this.submitted = submitted;
    }
}
