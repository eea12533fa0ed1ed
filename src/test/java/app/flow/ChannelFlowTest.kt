/*
 * Checks this package's channel helpers, produce and awaitClose2, inside Robolectric. One test
 * drains a produced channel and waits for its completion callback; the next shows that awaitClose2
 * runs its callback both when the producer closes the channel and when the consumer cancels it;
 * the last shows awaitClose2 throws IllegalStateException when called from a coroutine other than
 * the producer itself.
 */
package app.flow

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric's sandbox, since coroutines look up android.os.Build, which is on the class path
@RunWith(RobolectricTestRunner::class)
class ChannelFlowTest {
    @Test
    fun produceFeedsTheChannelAndReportsCompletion() = runBlocking {
        var completed = false
        // Capacity 1 lets the producer send 1 at once and then suspend on 2 until toList takes 1,
        // so the test also passes through a full buffer.
        val channel = produce<Int>(capacity = 1, onCompletion = { completed = true }) {
            send(1)
            send(2)
        }
        assertEquals(listOf(1, 2), channel.toList())
        // The completion callback may come after toList has returned, so the test polls for it,
        // with one second as the limit, instead of asserting at once.
        withTimeout(1000) { while (!completed) delay(1) }
    }

    @Test
    fun awaitClose2RunsItsCallbackOnCloseAndOnCancel() = runBlocking {
        val events = java.util.Collections.synchronizedList(mutableListOf<String>())
        val closed = produce<Int>(Dispatchers.Default) {
            // The close comes from a child coroutine while the producer waits in awaitClose2; an
            // empty list from toList shows the close ended the stream without any value.
            launch { channel.close() }
            awaitClose2 { events += "closed" }
        }
        assertEquals(emptyList<Int>(), closed.toList())
        // UNDISPATCHED runs the body up to its first suspension before produce returns, so the
        // cancel below reaches a producer that is already waiting in awaitClose2.
        val cancelled = produce<Int>(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
            awaitClose2 { events += "cancelled" }
        }
        cancelled.cancel()
        // Both callbacks run on Default threads, hence the synchronized list and the poll before
        // comparing.
        withTimeout(1000) { while (events.size < 2) delay(1) }
        assertEquals(setOf("closed", "cancelled"), events.toSet())
    }

    @Test
    fun awaitClose2RefusesAnotherCoroutine() = runBlocking {
        var refused: Throwable? = null
        val channel = produce<Int> {
            // The launched child is a coroutine apart from the producer, so awaitClose2 must
            // refuse it; join keeps the producer from finishing before the child has tried.
            launch {
                refused = runCatching { awaitClose2 { } }.exceptionOrNull()
            }.join()
        }
        channel.toList()
        assertTrue(refused is IllegalStateException)
    }
}
