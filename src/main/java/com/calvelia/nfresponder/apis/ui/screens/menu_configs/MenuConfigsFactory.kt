package com.calvelia.nfresponder.apis.ui.screens.menu_configs

import androidx.appcompat.app.AppCompatActivity
import com.calvelia.nfresponder.apis.ui.screens.navigators.Navigators
import app.menu.BarButtonsMenuHandler
import app.menu.BaseMenuHandler
import app.menu.SosReporterMenuHandler

/**
 * Ce singleton isole de l'instance de l'activité qui l'appelle la configuration du menu.
 */
object MenuConfigsFactory {
    /**
     * Each value maps to one handler class in create; adding a value needs a new branch there,
     * since the when is exhaustive.
     */
    enum class MenuType {
        SosReporter,
        Default
    }

    /**
     * Crée une nouvelle instance de l'handle d'une configuration de menu.
     *
     * @param type             Le type de la configuration à créer.
     * @param hostingActivity  L'activité qui héberge le menu.
     * @param navigators       Les navigateurs transmis à la configuration.
     * @return Une nouvelle instance à l'objet qui joue le rôle de configuration en application.
     */
    @JvmStatic
    fun create(
        type: MenuType,
        hostingActivity: AppCompatActivity,
        navigators: Navigators,
    ): BaseMenuHandler = when (type) {
        // Every call builds a new handler; nothing is cached between activities.
        MenuType.Default -> BarButtonsMenuHandler(hostingActivity = hostingActivity,
            navigators = navigators)
        MenuType.SosReporter -> SosReporterMenuHandler(hostingActivity = hostingActivity,
            navigators = navigators)
    }
}
