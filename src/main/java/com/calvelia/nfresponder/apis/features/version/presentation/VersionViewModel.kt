/*
 * Exposes a view model that is tied to the lifecycle and gets its VersionRepo from Koin.
 */
package com.calvelia.nfresponder.apis.features.version.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import com.calvelia.nfresponder.apis.features.version.repo.VersionRepo
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class VersionViewModel(application: Application) : AndroidViewModel(application), DefaultLifecycleObserver,
    KoinComponent {

    /**
     * Koin resolves the repo lazily, on first access, not when the view model is built.
     */
    private val versionRepo  by inject<VersionRepo>()

}
