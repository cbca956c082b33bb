package com.pelberen.sdk.models.interactionData;

/**
 * How an interaction is shown; matched by constant name against the "view" key.
 */
public enum InteractionView {
    dialog,
    banner,
    entity_picker
}
