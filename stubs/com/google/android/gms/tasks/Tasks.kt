/*
 * Stand-in for Google Play services' tasks: a Task completes on a background thread, and
 * Tasks.await blocks for it, throwing on the main thread and on timeout.
 */
package com.google.android.gms.tasks

import android.os.Looper

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class Task<T> internal constructor(internal val future: CompletableFuture<T>)

object Tasks {
  @JvmStatic
  fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T {
    check(Looper.myLooper() != Looper.getMainLooper()) { "Must not be called on the main application thread" }
    return task.future.get(timeout, unit)
  }
}
