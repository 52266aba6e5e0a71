/*
 * Wraps kotlinx.coroutines Deferred values in a promise-style API. Factories make resolved,
 * failed, delayed or hand-completed deferreds. The callback extensions launch a GlobalScope
 * coroutine that awaits the receiver, then return the receiver itself, so several can be chained
 * on one deferred. The then, mapFail, thenFail and nullAfter extensions instead return a new
 * deferred from GlobalScope.async. Ui variants run on Dispatchers.Main, and With variants hold
 * their context only weakly. withRetries repeats a deferred-returning attempt with growing delays.
 */
package com.sellerex.id.scid_plugin

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

fun <T> ofSuccess(value: T) = CompletableDeferred(value)
fun <T> ofFail(exception: Exception) = CompletableDeferred<T>().apply { completeExceptionally(exception) }
fun <T> task(block: () -> T) = GlobalScope.async { block() }

fun ofDelay(delay: Long) = GlobalScope.async { kotlinx.coroutines.delay(delay) }
fun <T> deferred() = CompletableDeferred<T>()

fun <T> Deferred<T>.getValue(): T? {
    // only a deferred that is already resolved yields a value, so this never waits
    if (!this.isCompleted) {
        return null
    }

    // runBlocking returns at once, since await on a completed deferred does not suspend. A failed
    // or cancelled receiver yields null, which looks the same as a successful null value.
    return runBlocking {
        try {
            this@getValue.await()
        }
        catch (e: Exception) {
            null
        }
    }
}

/**
 * block runs once whatever the outcome. Success or any Exception, cancellation included, reaches
 * the final call. Any other Throwable runs block first and is then rethrown inside the launched
 * coroutine.
 */
infix fun <T> Deferred<T>.always(block: () -> Unit): Deferred<T> {
    GlobalScope.launch {
        try {
            this@always.await()
        }
        catch (e: Exception) {
        }
        catch (e: Throwable) {
            block()
            throw e
        }

        block()
    }

    return this
}

infix fun <T> Deferred<T>.alwaysUi(block: () -> Unit): Deferred<T> {
    GlobalScope.launch(Dispatchers.Main) {
        try {
            this@alwaysUi.await()
        }
        catch (e: Exception) {
        }
        catch (e: Throwable) {
            block()
            throw e
        }

        block()
    }

    return this
}

/**
 * Any Exception is swallowed, whether await or block itself throws it, so a failure never reaches
 * block.
 */
infix fun <T> Deferred<T>.success(block: (value: T) -> Unit): Deferred<T> {
    GlobalScope.launch {
        try {
            val result = this@success.await()
            block(result)
        }
        catch (e: Exception) {
        }
    }

    return this
}

infix fun <T> Deferred<T>.successUi(block: (value: T) -> Unit): Deferred<T> {
    GlobalScope.launch(Dispatchers.Main) {
        try {
            val result = this@successUi.await()
            block(result)
        }
        catch (e: Exception) {
        }
    }

    return this
}

/**
 * block gets whatever exception await rethrows, cancellation included. A successful receiver runs
 * nothing.
 */
infix fun <T> Deferred<T>.fail(block: (exception: Exception) -> Unit): Deferred<T> {
    GlobalScope.launch {
        try {
            this@fail.await()
        }
        catch (e: Exception) {
            block(e)
        }
    }

    return this
}

infix fun <T> Deferred<T>.failUi(block: (exception: Exception) -> Unit): Deferred<T> {
    GlobalScope.launch(Dispatchers.Main) {
       try {
          this@failUi.await()
        }
        catch (e: Exception) {
           block(e)
        }
    }

    return this
}

/**
 * Built on fail, so block runs on a background dispatcher, not Main.
 */
infix fun <T> Deferred<T>.onCancel(block: (exception: CancellationException) -> Unit): Deferred<T> =
    fail { if (it is CancellationException) block(it) }

/**
 * The two are awaited in order, so a failure of promise1 fails the pair without waiting for
 * promise2.
 */
fun <T1, T2> both(promise1: Deferred<T1>, promise2: Deferred<T2>): Deferred<Pair<T1, T2>> {
    return GlobalScope.async {
        Pair(promise1.await(), promise2.await())
    }
}

/**
 * Results keep argument order, and no arguments give an empty list. If several fail, the result
 * carries the failure of the lowest-indexed one.
 */
fun <T : Any?> all(vararg promises: Deferred<T>): Deferred<List<T>> {
    return GlobalScope.async {
        promises.map {
            it.await()
        }
    }
}

fun <T : Any?> all(promises: Collection<Deferred<T>>): Deferred<List<T>> {
    return GlobalScope.async {
        promises.map {
            it.await()
        }
    }
}

/**
 * Dispatchers.Unconfined resumes block on whatever thread completes the receiver. A failure of the
 * receiver or of block fails the returned deferred.
 */
infix fun <T, R> Deferred<T>.then(block: (value: T) -> R): Deferred<R> {
    return GlobalScope.async(Dispatchers.Unconfined) {
        block(this@then.await())
    }
}

infix fun <T, R> Deferred<T>.thenUi(block: (value: T) -> R): Deferred<R> {
    return GlobalScope.async(Dispatchers.Main) {
        block(this@thenUi.await())
    }
}

/**
 * The deferred from block is awaited too, so the result completes with its inner value or failure
 * rather than a nested deferred.
 */
infix fun <T, R> Deferred<T>.thenAsync(block: (value: T) -> Deferred<R>): Deferred<R> {
    return GlobalScope.async(Dispatchers.Unconfined) {
        block(this@thenAsync.await()).await()
    }
}

infix fun <T, R> Deferred<T>.thenAsyncUi(block: (value: T) -> Deferred<R>): Deferred<R> {
    return GlobalScope.async(Dispatchers.Main) {
        block(this@thenAsyncUi.await()).await()
    }
}

/**
 * Any Exception, cancellation included, becomes a value. For example, a receiver failing with
 * IOException and transform { emptyList() } completes with an empty list.
 */
infix fun <T> Deferred<T>.mapFail(transform: (Exception) -> T): Deferred<T> {
    return GlobalScope.async(Dispatchers.Unconfined) {
        try {
            this@mapFail.await()
        }
        catch (e: Exception) {
            transform(e)
        }
    }
}

/**
 * A successful value passes through unchanged. On failure, the exception from transform is thrown
 * in place of the original.
 */
infix fun <V, T: Deferred<V>> T.thenFail(transform: (Exception) -> java.lang.Exception): Deferred<V> {
    return GlobalScope.async(Dispatchers.Unconfined) {
        try {
            this@thenFail.await()
        }
        catch (e: Exception) {
            throw transform(e)
        }
    }
}

/**
 * The result is null when timeoutMillis passes first, and also when the receiver succeeds with
 * null. Only the waiting is cancelled, not the receiver.
 */
fun <T> Deferred<T>.nullAfter(timeoutMillis: Long): Deferred<T?> {
    return GlobalScope.async(Dispatchers.Unconfined) {
        withTimeoutOrNull(timeoutMillis) {
            this@nullAfter.await()
        }
    }
}

/**
 * An exception thrown by success is also passed to fail. always runs last on every path.
 */
fun <T> Deferred<T>.subscribe(success: (T) -> Unit, fail: (Exception) -> Unit, always: (() -> Unit)? = null) {
    val deferred = this
    GlobalScope.launch {
        try {
            val r = deferred.await()
            success(r)
        }
        catch (e: Exception) {
            fail(e)
        }
        finally {
            always?.invoke()
        }
    }
}

// with context
fun <C, T> Deferred<T>.subscribeUiWith(context: C, success: (C.(T) -> Unit)? = null, fail: (C.(Exception) -> Unit)? = null, always: (C.() -> Unit)? = null): Deferred<T> {
    val deferred = this
    // A pending deferred does not keep context alive. Each callback reads the reference again and
    // is skipped once context has been collected.
    val contextRef = WeakReference(context)
    GlobalScope.launch(Dispatchers.Main) {
        try {
            val r = deferred.await()
            contextRef.get()?.apply { success?.invoke(this, r) }
        }
        catch (e: Exception) {
            contextRef.get()?.apply { fail?.invoke(this, e) }
        }
        finally {
            contextRef.get()?.apply { always?.invoke(this) }
        }
    }

    return deferred
}

fun <C, T> Deferred<T>.successUiWith(context: C, block: C.(value: T) -> Unit): Deferred<T> {
    val contextRef = WeakReference(context)
    return successUi {
        contextRef.get()?.apply {
            block(it)
        }
    }
}

fun <C, T> Deferred<T>.failUiWith(context: C, block: C.(exception: Exception) -> Unit): Deferred<T> {
    val contextRef = WeakReference(context)
    return failUi {
        contextRef.get()?.apply {
            block(it)
        }
    }
}

/**
 * The Boolean from complete is dropped, so resolving an already completed deferred quietly does
 * nothing.
 */
fun <T> CompletableDeferred<T>.resolve(result: T) {
    complete(result)
}

fun <T> CompletableDeferred<T>.reject(exception: Exception) {
    completeExceptionally(exception)
}

// calls attempt with the previous failure until one of its deferreds succeeds,
// waiting a growing delay plus a random extra between tries
fun <T> withRetries(
    attempt: (Exception?) -> Deferred<T>?,
    maxRetries: Int = 10,
    initialRetryDelayMillis: Long = 100,
    randomRetryDelayMillis: Long = 1000,
    maxRetryDelayMillis: Long = 10000
): Deferred<T> {
    return GlobalScope.async {
        var lastException: Exception? = null
        // The first try runs at once with a null previous failure.
        for (retry in 0 until maxRetries) {
            if (retry > 0) {
                val retryLong = retry.toLong()
                // The delay grows with the square of retry, up to maxRetryDelayMillis, plus a
                // random share of randomRetryDelayMillis. With defaults, retry 3 waits 900 plus up
                // to 1000 ms. Retry 9 waits 8100, so the 10000 cap is not reached by default.
                delay(
                    min(initialRetryDelayMillis * retryLong * retryLong, maxRetryDelayMillis) +
                        (randomRetryDelayMillis * Math.random()).toLong()
                )
            }

            // If attempt returns null, retrying stops. The last failure is rethrown, or a new
            // exception if there was none yet.
            val retried = attempt(lastException) ?: throw lastException ?: Exception("attempt returned null")
            try {
                return@async retried.await()
            }
            catch (e: Exception) {
                lastException = e
            }
        }

        // Reached after maxRetries failed tries. If maxRetries is zero or less, attempt is never
        // called and the generic exception is thrown.
        throw lastException ?: Exception("max retries")
    }
}
