package deps

import android.app.Application

/**
 * Process-wide holder of the [Application], handed out by Koin as a single.
 */
class InjectedService private constructor(val application: Application) {

    companion object {
        @Volatile
        private var instance: InjectedService? = null

        fun getInstance(application: Application): InjectedService =
            instance ?: synchronized(this) {
                instance ?: InjectedService(application).also { instance = it }
            }
    }
}
