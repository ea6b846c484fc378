package io.bidmachine.util

import androidx.annotation.CallSuper

object SafeNotifier {

    @JvmStatic
    @Throws(Throwable::class)
    fun ignoreError(c: ResultCallback, t: Throwable) {
    }

    /**
     * Make sure that errors from callbacks cannot go any further
     */
    @CallSuper
    @JvmStatic
    fun notifyResult(c: ResultCallback, result: Any?) {
        try {
            c.onResult(result)
        } catch (e: Throwable) {
            // A throwing onError is swallowed too, so callback failures never reach the caller.
            runCatching { c.onError(e) }
        }
    }
}
