package network

import android.content.Context
import com.pelberen.sdk.http.RetrofitManager

/**
 * Holds the process-wide [RetrofitManager]. The first call creates it with the application
 * context; every later call, under any of the names below, returns the same instance.
 */
object ConfigLoader {

    @Volatile
    private var instance: RetrofitManager? = null

    @JvmStatic
    fun getInstance(context: Context): RetrofitManager =
        instance ?: synchronized(this) {
            instance ?: RetrofitManager().also {
                it.context = context.applicationContext
                instance = it
            }
        }

    @JvmStatic
    fun createRetrofitManager(context: Context): RetrofitManager = getInstance(context)

    @JvmStatic
    fun getRetrofitManager(context: Context): RetrofitManager = getInstance(context)

    @JvmStatic
    fun from(context: Context): RetrofitManager = getInstance(context)
}
