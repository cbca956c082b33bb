/*
 * Sends OkHttp requests meant for one fixed host to a base URL fetched anew on each request,
 * swapping scheme, host and port; requests to other hosts, or with an unparseable URL, pass
 * through unchanged.
 */
package app.di

import logging.Logger
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

class BaseUrlInterceptor(
    private val originalHost: String,
    private val newUrl: () -> String,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // إذا لم يكن الطلب موجهاً إلى الخادم الأصلي، نمرره كما هو
        if (request.url.host != originalHost) {
            return chain.proceed(request)
        }

        val candidate = newUrl()
        val target = candidate.toHttpUrlOrNull()
        Logger.log("New base URL: $target")
        if (target == null) {
            // إذا القيمة الجديدة فاشلة، نمرر الطلب كما هو
            return chain.proceed(request)
        }

        // Path, query and fragment come from the original request, so any path in the target URL
        // is ignored.
        val newHttpUrl = request.url.newBuilder()
            .scheme(target.scheme)
            .host(target.host)
            .port(target.port)
            .build()

        val newRequest = request.newBuilder()
            .url(newHttpUrl)
            .build()

        return chain.proceed(newRequest)
    }
}
