/*
 * Wraps an Intent in a private field and exposes nothing else.
 */
package app.intent2

import android.content.Intent

class IntentHolder(private val intent: Intent)
