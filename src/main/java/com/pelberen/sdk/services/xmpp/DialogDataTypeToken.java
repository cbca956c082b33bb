/*
 * Gson type token that keeps the InteractDataModel<DialogData> generic argument at runtime for
 * deserializing.
 */
package com.pelberen.sdk.services.xmpp;

import com.google.gson.reflect.TypeToken;
import com.pelberen.sdk.models.interactionData.DialogData;
import com.pelberen.sdk.models.interactionData.InteractDataModel;

class DialogDataTypeToken extends TypeToken<InteractDataModel<DialogData>> {
}
