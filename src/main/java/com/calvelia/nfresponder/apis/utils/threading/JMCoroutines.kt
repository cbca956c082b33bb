/*
 * Runs work on a fixed pool of 15 threads. defer and withBlocking hand a plain lambda to the pool
 * and expose its outcome as a deferred. launch, withContext and shutdown go through a ManagedScope
 * built lazily on that same pool.
 */
package com.calvelia.nfresponder.apis.utils.threading

import app.concurrency.ManagedScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

object JMCoroutines {

    private val cor: ManagedScope by lazy {
        ManagedScope(managedPool)
    }

    private val managedPool = ManagedScope.factory.newFixedPool(15, "JMCoroutines")

    fun <T>defer(clause: () -> T): CompletableDeferred<T> {
        val deferred = CompletableDeferred<T>();

        managedPool.context.let {
            it?.execute {
                try {
                    deferred.complete(clause())
                } catch (e: Exception) {
                    // Only Exception is captured; the deferred completes exceptionally, so await
                    // in withBlocking rethrows it.
                    deferred.completeExceptionally(e)
                }
            }
        };
        return deferred;
    }

    fun launch(f: suspend CoroutineScope.() -> Unit) = cor.let{ it.launch(f = f) }

    fun shutdown() { cor.let{
        try {
            it.close()
        } catch (_: Exception) { }
    } }

    suspend fun <T>withBlocking(clause: () -> T): T {
        return defer(clause).await();
    }

    suspend fun <T>withContext(f: suspend CoroutineScope.() -> T) =
        cor.let{ it.execute(f = f) }
}
