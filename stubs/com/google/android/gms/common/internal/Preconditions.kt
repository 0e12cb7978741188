// Stand-in for com.google.android.gms.common.internal.Preconditions from play-services-basement,
// which is not on the class path here: the real play-services-tasks (Task, TaskCompletionSource)
// calls these checks. Only the members play-services-tasks calls.
package com.google.android.gms.common.internal

import android.os.Looper

object Preconditions {
    @JvmStatic
    fun <T> checkNotNull(reference: T?): T = reference ?: throw NullPointerException("null reference")

    @JvmStatic
    fun <T> checkNotNull(reference: T?, errorMessage: Any?): T =
        reference ?: throw NullPointerException(errorMessage.toString())

    @JvmStatic
    fun checkState(expression: Boolean, errorMessage: Any?) {
        if (!expression) throw IllegalStateException(errorMessage.toString())
    }

    @JvmStatic
    fun checkArgument(expression: Boolean, errorMessage: Any?) {
        if (!expression) throw IllegalArgumentException(errorMessage.toString())
    }

    @JvmStatic
    fun checkNotMainThread() {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Must not be called on the main application thread" }
    }

    @JvmStatic
    fun checkNotGoogleApiHandlerThread() {}
}
