/*
 * Builds the push notification worker for Koin from the Context, PushNotificationApi and
 * WorkerParameters in the scope it is invoked with, so all three must be resolvable there when the
 * worker is created.
 */
package app.di

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.pushnotifications.PushNotificationApi
import com.calvelia.nfresponder.apis.features.userpushnotification.repo.UserPushNotificationRepo
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Koin definition that builds the push notification worker from the scope's dependencies. */
class PushNotificationWorkerFactory : (Scope, ParametersHolder) -> ListenableWorker {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): ListenableWorker {
        return UserPushNotificationRepo.PushNotificationWorker(
            scope.get<Context>(),
            scope.get<PushNotificationApi>(),
            scope.get<WorkerParameters>()
        )
    }
}
