/*
 * A User subclass that adds no state, so it keeps the user contact type.
 */
package com.pelberen.sdk.models.contacts

class Bot : User()
