/*
 * Sos slot of Buttons; it inherits every Button field unchanged.
 */
package com.pelberen.sdk.models.interactionData

class Sos : Button()
