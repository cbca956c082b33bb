package com.calvelia.nfresponder.apis.utils.threading

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicReference

/**
 * Promise implementation that reacts immediately on completion.
 *
 * @constructor Allows the creation of a Promise, that is, a future task that when resolved/rejected, reacts immediately.
 * @param callable a callable that allows to set the response value.
 */
class FuturePromise<T>(private val callable: FuturePromise.ResolvableCallable<T>):
    FutureTask<T>(callable) {

    /**
     * Tracked apart from the FutureTask state so that only the first of resolve or reject wins the
     * compareAndSet; isDone and isCancelled read this.
     */
    private val state = AtomicReference(State.UNDETERMINED);

    companion object {
        public fun <T>create(): FuturePromise<T> {
            return FuturePromise(ResolvableCallable());
        }
    }

    /**
     * This enum has all the statuses that a promise can hold allowing the tracking of the promise state.
     */
    public enum class State {
        UNDETERMINED, CANCELLED, DONE
    }

    /**
     * Returns the result of the promise.
     * @param onFail a default value to return when an exception occurs.
     */
    public fun get(onFail: T): T {
        // Blocks until resolve or reject runs the task; any failure returns onFail after printing
        // the stack trace.
        var result = onFail;
        try {
            result = super.get();
        } catch (e: Throwable) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Overwrites the isCancelled method to check the atomic variable used to track promise status.
     */
    override fun isCancelled(): Boolean {
        return state.get() == State.CANCELLED;
    }

    /**
     * Overwrites the isDone method to check the atomic variable used to track promise status.
     */
    override fun isDone(): Boolean {
        return state.get() != State.UNDETERMINED;
    }

    /**
     * Rejects a promise, cancelling the future task and setting promise status as CANCELLED.
     * @param value a value to pass.
     */
    public fun reject(value: T) {
        if (state.compareAndSet(State.UNDETERMINED, State.CANCELLED)) {
            callable.setValue(value);

            // run completes the task with the value first, so the cancel below has no effect on it
            // and get returns the rejected value.
            run();
        }
        cancel(false);
    }

    /**
     * Resolves a promise, completing the future task and setting promise status as DONE.
     * @param value a value to pass.
     */
    public fun resolve(value: T): FuturePromise<T> {
        // A second resolve, or a resolve after reject, is a no-op; the stored value is never
        // overwritten.
        if (!state.compareAndSet(State.UNDETERMINED, State.DONE)) return this;

        callable.setValue(value);

        // Executes the callable on the caller's thread, completing the task with the value just
        // set.
        run();
        return this;
    }

    /**
     * The internal FutureCallable of type T.
     * @param response the value of the resolution/response.
     */
    class ResolvableCallable<T>: Callable<T> {
        /**
         * Null until setValue is called.
         */
        private var response: T? = null;

        override fun call(): T? {
            return response;
        }

        fun setValue(response: T) {
            this.response = response;
        }
    }
}
