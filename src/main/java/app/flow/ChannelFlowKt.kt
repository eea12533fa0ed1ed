@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
// ProducerCoroutine is package-private in kotlinx.coroutines' bytecode: the compiled functions
// live in that package so that they can reach it, while Kotlin callers keep app.flow.
@file:JvmPackageName("kotlinx.coroutines.channels")

package app.flow

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerCoroutine
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Suspends until the channel is closed and invokes [onCancelled] afterwards,
 * also when the wait is cancelled.
 * Must be called from the producer's own coroutine.
 */
suspend fun ProducerScope<*>.awaitClose2(onCancelled: () -> Unit)  {
    // The check compares the current Job to this scope by identity, so a call from a child
    // coroutine or another scope throws before any close handler is registered.
    if (currentCoroutineContext()[Job] !== this)  throw IllegalStateException("awaitClose() can only be invoked from the producer context")
    try {
        // This resumes only when the channel closes. Cancelling the waiting coroutine ends the
        // suspension with a CancellationException instead.
        suspendCancellableCoroutine<Unit> { cont ->
            invokeOnClose {
                cont.resume(Unit)
            }
        }
    } finally {
        // Because it is in finally, the callback runs after a normal close and after cancellation.
        onCancelled.invoke()
    }
}

/**
 * Starts a producer coroutine in this scope that sends to a new [Channel]
 * and returns it as a [ReceiveChannel].
 */
public fun <E> CoroutineScope.produce(
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = 0,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    onCompletion: CompletionHandler? = null,
    block: suspend ProducerScope<E>.() -> Unit
): ReceiveChannel<E> {
    val channel = Channel<E>(capacity, onBufferOverflow)
    val newContext = newCoroutineContext(context)
    val coroutine = ProducerCoroutine(newContext, channel)
    // The handler is attached before start, so it cannot miss completion of a coroutine that
    // finishes at once.
    if (onCompletion != null) coroutine.invokeOnCompletion(handler = onCompletion)
    coroutine.start(start, coroutine, block)
    return coroutine
}
