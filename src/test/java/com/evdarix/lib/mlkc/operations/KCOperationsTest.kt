/*
 * Runs KCBaseOperation subclasses through a KCContext and checks how each one ends. An API request
 * goes to a local HttpServer, which checks the JSON-RPC body it posts and how a result and an
 * error reach the listener. A blocking operation runs on the RSS worker, where the test checks
 * that it is listed as pending and how cancelling it ends it. Listeners are called on the main
 * looper, so the tests poll by sleeping and idling it.
 */
package com.evdarix.lib.mlkc.operations

import android.os.Looper
import com.evdarix.app.AppStartTest
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.mlks.core.KSApplication
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KCOperationsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own context and
     * server.
     */
    private val ctx = KCContext(RuntimeEnvironment.getApplication())
    /**
     * Port 0 lets the system choose a free port, which is read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Each entry is the request path with the JSON body decoded by Gson.
     */
    private val requests = mutableListOf<Pair<String, Map<*, *>>>()

    /**
     * The app's start refresh enqueues API requests of its own (terms, categories): they are let
     * finish, and those earlier tests left pending are cancelled, so only this test's are read.
     */
    @Before
    fun clearPendingRequests() {
        val app = RuntimeEnvironment.getApplication() as KSApplication
        AppStartTest.settle {
            // The identity check counts only operations of the app's own context, not those of
            // this test's ctx.
            app.dependencies.refreshRepository.lastRefreshDate != null &&
                KCBaseOperation.getPendingOperations(KCBaseOperation::class.java).none { it.mKCCtx === app.kcContext }
        }
        // Every pending API request is cancelled, whatever context it belongs to, so the emptiness
        // check at the end of the first test sees only its own work.
        KCBaseOperation.getPendingOperations(KCAPIRequestOperation::class.java).forEach { it.cancel() }
    }

    @After
    fun tearDown() = server.stop(0)

    /** Runs the main looper until the listeners have heard count results. */
    private fun awaitResults(results: List<Any?>, count: Int) {
        // Gives up after ten seconds, so a missing result fails the assertions instead of looping
        // forever.
        val deadline = System.currentTimeMillis() + 10_000
        while (results.size < count && System.currentTimeMillis() < deadline) {
            // Sleeping lets the worker threads run, and idle() then runs the main-looper callbacks
            // they posted.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Both outcomes go into one list in arrival order, so an index tells which enqueued operation
     * produced it.
     */
    private fun <O : KCBaseOperation<*, *>, R> recorder(results: MutableList<Any?>) =
        object : KCBaseOperation.Listener<O, R> {
            override fun onSuccess(operation: O, response: R) { results.add(response) }
            override fun onFailure(operation: O, error: KCBaseOperation.Error) { results.add(error) }
        }

    @Test
    fun apiRequestPostsTheJsonRpcEnvelopeAndReportsResultOrError() {
        server.createContext("/4.0/") { exchange ->
            val body = Gson().fromJson(exchange.requestBody.reader().readText(), Map::class.java)
            requests.add(exchange.requestURI.path to body)
            // A ticket param equal to burnt gets a JSON-RPC error reply, and any other ticket gets
            // a result.
            val answer = if ((body["params"] as Map<*, *>)["ticket"] == "burnt")
                """{"jsonrpc":"2.0","id":"1","error":{"code":-42301,"message":"ticket used"}}"""
            else """{"jsonrpc":"2.0","id":"1","result":{"value":{"mid":"t1","lifetime":60}}}"""
            // A length of 0 makes HttpServer send the body chunked, so it can be written
            // afterwards without giving its size first.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        server.start()
        // The service name given to the operation is joined to this base, giving the /4.0/ticket
        // path asserted below.
        ctx.settings.apiV4BaseUrl = "http://127.0.0.1:${server.address.port}/4.0/"
        ctx.settings.apiV4PointOfSaleMid = "pos"

        val results = mutableListOf<Any?>()
        val ok = KCAPIRequestOperation(ctx, "ticket", "renew").apply { addParam("ticket", "t1") }
        ok.setListener(recorder(results))
        ctx.enqueueOperation(ok)
        // The second request is enqueued only after the first is heard, so requests[0] and
        // results[0] both belong to the ok operation.
        awaitResults(results, 1)
        val failing = KCAPIRequestOperation(ctx, "ticket", "renew").apply { addParam("ticket", "burnt") }
        failing.setListener(recorder(results))
        ctx.enqueueOperation(failing)
        awaitResults(results, 2)

        assertEquals("/4.0/ticket", requests[0].first)
        assertEquals("renew", requests[0].second["method"])
        assertEquals("pos", (requests[0].second["params"] as Map<*, *>)["point_of_sale"])
        // Gson reads every JSON number into a map as a Double, so lifetime 60 comes back as 60.0.
        assertEquals(mapOf("mid" to "t1", "lifetime" to 60.0), (results[0] as KCAPIRequestOperation.Response).result["value"])
        // The response's toString prints its result map as JSON, which now holds the Double 60.0.
        assertEquals("""{"value":{"mid":"t1","lifetime":60.0}}""", results[0].toString())
        assertEquals(-42301, (results[1] as KCBaseOperation.Error).code)
        // The listener gets the same error that stays stored on the operation as resultError.
        assertEquals(failing.resultError, results[1])
        // Both operations have ended, so neither stays pending.
        assertTrue(KCBaseOperation.getPendingOperations(KCAPIRequestOperation::class.java).isEmpty())
    }

    /** Blocks its worker until released, then succeeds. */
    class BlockingOperation(ctx: KCContext) :
        KCBaseOperation<BlockingOperation, String>(ctx, Worker.RSS) {
        /**
         * Counted down once execute runs on the worker, so the test knows the operation has begun.
         */
        val started = CountDownLatch(1)
        /**
         * execute waits on this until the test counts it down, and the ten-second bound keeps the
         * worker from hanging if it never does.
         */
        val release = CountDownLatch(1)
        var thread: String? = null
        /**
         * The test expects exactly one finish call, even though the operation is cancelled while
         * running.
         */
        var finishCalls = 0
        override fun execute() {
            thread = Thread.currentThread().name
            started.countDown()
            release.await(10, TimeUnit.SECONDS)
            triggerSuccess("done")
        }
        override fun finish() { finishCalls++ }
    }

    @Test
    fun runningOperationIsPendingOnItsWorkerAndCanBeCancelled() {
        val results = mutableListOf<Any?>()
        val op = BlockingOperation(ctx)
        op.setListener(recorder(results))
        ctx.enqueueOperation(op)
        assertTrue(op.started.await(10, TimeUnit.SECONDS))

        // Worker.RSS runs execute on the thread named KCRSSWorker.
        assertEquals("KCRSSWorker", op.thread)
        // While execute blocks, the operation is still listed as pending.
        assertEquals(op, KCBaseOperation.getFirstPendingOperation(BlockingOperation::class.java))

        // Cancelled while execute still blocks; release then lets execute call triggerSuccess, and
        // the test expects the cancellation to win over that success.
        op.cancel()
        op.release.countDown()
        val drained = CountDownLatch(1)
        // The handler runs its posts one at a time, so this one runs only after the worker has
        // left execute.
        ctx.rssHandler.post { drained.countDown() }
        drained.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(op.isCancelled)
        // Exactly one outcome arrives, and it is the cancellation error, not the success triggered
        // afterwards.
        assertEquals(KCBaseOperation.CANCELLED_ERROR_CODE, (results.single() as KCBaseOperation.Error).code)
        assertNull(op.result)
        assertEquals(1, op.finishCalls)
        assertNull(KCBaseOperation.getFirstPendingOperation(BlockingOperation::class.java))
    }
}
