/*
 * Weak register of Runnables; runAll runs each live one stored under a key.
 */
package com.calvelia.nfresponder.apis.utils.callbacks

class RunnableRegister : WeakRegister<Runnable>(false) {
    fun runAll(key: String) {
        for (callee in getCallees(key)) {
            callee.run()
        }
    }
}
