/*
 * Plays and stops alert sounds selected by an AlertSoundType.
 */
package app.alertsound

import com.calvelia.nfresponder.apis.model.alert_model.AlertSoundType

interface AlertSoundPlayer {
    fun playSound(soundId: AlertSoundType)
    fun stopSound()
}
