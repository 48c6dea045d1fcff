/*
 * Robolectric tests that pin down TaggedDispatcher's behaviour for each tag. Each test builds a
 * dispatcher from a tag and a target, calls one callback method on it, and checks what reaches the
 * target, the channel reply or the captured log. The same tag can mean different things on
 * different methods: tag 0 alone covers images, transforms, views, tasks, key events, clients and
 * completers.
 */
package app.handlers

import android.graphics.SurfaceTexture
import android.net.http.SslCertificate
import android.net.http.SslError
import android.util.Size
import android.view.Surface
import android.view.View
import android.webkit.WebStorage
import android.widget.ImageView
import android.widget.TextView
import callbacks.TaggedSurfaceCallback
import camera.CameraRegistry
import capture.ZslController
import credentials.ResultCallback
import futures.ResultCompleter
import io.flutter.view.TextureRegistry.SurfaceProducer
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import observe.AvailabilityObservable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import plugin.ErrorSink
import plugin.PreviewHost
import plugin.SuccessSink
import preview.SurfaceOrder
import processing.OutputSurface
import processing.SettableResult
import resources.ClosableResource
import results.PendingResult
import smartauth.HintRequest
import tasks.PendingTask
import transforms.Transform
import webview.ApiRegistrar
import webview.ClientApi
import webview.DefaultClientImpl
import webview.NamedClientImpl
import webview.NativeApi
import webview.ObjectApi
import webview.ObjectImpl
import webview.PendingRemoval
import webview.SslErrorKind

@RunWith(RobolectricTestRunner::class)
class TaggedDispatcherTest {
    /**
     * ShadowLog records android.util.Log calls under Robolectric; only the message texts for one
     * tag are compared, and levels are not checked.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    private fun call(tag: Int, target: Any, vararg args: Any?): List<*> {
        // The reply lambda must run before onMethodCall returns, because the reply is read right
        // after it; the cast fails if no reply came.
        var reply: Any? = null
        TaggedDispatcher(tag, target).onMethodCall(args.toList()) { reply = it }
        return reply as List<*>
    }

    @Test fun discardsStrayImage() {
        var closed = 0
        val image = ClosableResource { closed++ }
        // With any target, tag 0 closes an image it acquires and logs the discard under
        // CaptureNode.
        TaggedDispatcher(0, Any()).onImageAvailable { image }
        // When no image is waiting, nothing is closed and nothing is logged.
        TaggedDispatcher(0, Any()).onImageAvailable { null }
        // An acquire failure must not escape onImageAvailable, and it adds no CaptureNode log
        // either.
        TaggedDispatcher(0, Any()).onImageAvailable { throw IllegalStateException() }
        assertEquals(1, closed)
        // The logged message includes the image's toString.
        assertEquals(listOf("Discarding ImageProxy which was inadvertently acquired: $image"), logs("CaptureNode"))
    }

    @Test fun fillsZslRingBufferAndClosesTheOldest() {
        val zsl = ZslController()
        val closed = mutableListOf<Int>()
        val images = (0..3).map { i -> ClosableResource { closed.add(i) } }
        // The buffer capacity is 3: images 0, 1 and 2 fill it, and image 3 raises size to 4, so
        // image 0 is removed and closed.
        images.forEach { image -> TaggedDispatcher(9, zsl).onImageAvailable { image } }
        // The buffer keeps insertion order with the oldest first: 1, 2, 3.
        assertEquals(images.drop(1), zsl.ringBuffer.toList())
        assertEquals(listOf(0), closed)
        // A failed acquire is logged with the exception's simple class name and its message.
        TaggedDispatcher(9, zsl).onImageAvailable { throw IllegalStateException("gone") }
        assertEquals(listOf("Failed to acquire latest image IllegalStateException = gone"), logs("ZslControlImpl"))
    }

    @Test fun chainStepReturnsOnlyPendingResults() {
        val pending = object : PendingResult {}
        // On a Transform target, tag 0 applies the transform and casts its result to
        // PendingResult.
        assertSame(pending, TaggedDispatcher(0, Transform { pending }).apply(1))
        // An Int result fails that cast, so the transform must return a PendingResult.
        assertThrows(ClassCastException::class.java) { TaggedDispatcher(0, Transform { it }).apply(1) }
    }

    @Test fun matchesViewClasses() {
        val view = TextView(RuntimeEnvironment.getApplication())
        // An array target matches a view that is an instance of any listed class; TextView extends
        // View, so this one matches.
        val classes = TaggedDispatcher(0, arrayOf<Class<*>>(ImageView::class.java, View::class.java))
        assertTrue(classes.matchesViewClass(view))
        // TextView is not an ImageView, so there is no match.
        assertFalse(TaggedDispatcher(0, arrayOf<Class<*>>(ImageView::class.java)).matchesViewClass(view))
        // A null view never matches.
        assertFalse(classes.matchesViewClass(null))
        // An empty array matches nothing.
        assertFalse(TaggedDispatcher(0, arrayOf<Class<*>>()).matchesViewClass(view))
    }

    @Test fun closesOnTaskEnd() {
        var closed = false
        // On a ClosableResource target, tag 0 closes it in onComplete; the empty PendingTask shows
        // that no task state is needed.
        TaggedDispatcher(0, ClosableResource { closed = true }).onComplete(object : PendingTask {})
        assertTrue(closed)
    }

    @Test fun providesPreviewSurfaceAndReleasesItOnResult() {
        val steps = mutableListOf<Any>()
        // The producer records the order of its setCallback and setSize calls in steps.
        val producer = object : SurfaceProducer {
            override val surface = Surface(SurfaceTexture(0))
            override fun setCallback(callback: SurfaceProducer.Callback) { steps.add(callback) }
            override fun setSize(width: Int, height: Int) { steps.add("${width}x$height") }
        }
        var result: Consumer<Any?>? = null
        var pool: ExecutorService? = null
        val request = object : SurfaceOrder {
            override val resolution = Size(640, 480)
            // The order checks that it gets the producer's own surface, and it keeps the executor
            // and callback for later.
            override fun provide(surface: Surface, executor: Executor, callback: Consumer<Any?>) {
                assertSame(producer.surface, surface)
                pool = executor as ExecutorService
                result = callback
            }
        }
        // This constructor takes a PreviewHost and the producer instead of a tag.
        TaggedDispatcher(object : PreviewHost {}, producer).onSurfaceRequested(request)
        // setCallback comes first, with a TaggedSurfaceCallback whose target is the request.
        assertSame(request, (steps[0] as TaggedSurfaceCallback).target)
        // setSize comes second, with the request's 640x480 resolution.
        assertEquals("640x480", steps[1])
        // Providing the surface does not release it.
        assertTrue(producer.surface.isValid)
        // The result is delivered on the executor handed to provide, as a real request would
        // deliver it.
        pool!!.execute { result!!.accept("done") }
        // The executor's thread ends with the result.
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS))
        // Once the result arrives the surface is released, so isValid turns false.
        assertFalse(producer.surface.isValid)
    }

    @Test fun repliesToKeyEvent() {
        val handled = mutableListOf<Boolean>()
        // The tag-14 dispatcher wraps a tag-0 dispatcher around the responder, so a reply's
        // handled flag reaches the responder.
        val channel = TaggedDispatcher(14, TaggedDispatcher(0, KeyEventResponder { handled.add(it) }))
        channel.onMessageReceived(JSONObject("{\"handled\":true}"))
        // A null reply counts as not handled.
        channel.onMessageReceived(null)
        // A reply without a handled key also gives false, rather than throwing.
        channel.onMessageReceived(JSONObject("{}"))
        assertEquals(listOf(true, false, false), handled)
        // Only one of the three replies produces a log entry.
        assertEquals(1, logs("KeyEventChannel").size)
    }

    @Test fun logsFailedStrongReferenceRemoval() {
        val removal = TaggedDispatcher(0, PendingRemoval(7))
        // A one-element list holding null is a success, so nothing is logged.
        removal.onMessageReceived(listOf(null))
        assertEquals(listOf<String>(), logs("PigeonProxyApiRegistrar"))
        // An error list (code, message, details) is logged as a failure naming identifier 7.
        removal.onMessageReceived(listOf("code", "message", null))
        // A reply that is not a list is logged as a failure too.
        removal.onMessageReceived("not a list")
        // Two failures give two identical entries.
        assertEquals(List(2) { "Failed to remove Dart strong reference with identifier: 7" }, logs("PigeonProxyApiRegistrar"))
    }

    @Test fun forwardsSuccessToSink() {
        val got = mutableListOf<Any?>()
        // Tag 5 hands the value straight to the sink.
        TaggedDispatcher(5, SuccessSink { got.add(it) }).forward("a")
        assertEquals(listOf("a"), got)
    }

    @Test fun forwardsSuccessToTransform() {
        val got = mutableListOf<Any?>()
        TaggedDispatcher(6, Transform { got.add(it) }).forward("a")
        // Tags 6 and 10 both pass the value to the Transform unchanged.
        TaggedDispatcher(10, Transform { got.add(it) }).forward("b")
        assertEquals(listOf("a", "b"), got)
    }

    @Test fun deliversCredentialResult() {
        val got = mutableListOf<Any?>()
        TaggedDispatcher(23, ResultCallback { got.add(it) }).forward("a")
        // Tags 23 and 0 both deliver the value to a ResultCallback target.
        TaggedDispatcher(0, ResultCallback { got.add(it) }).forward("b")
        assertEquals(listOf("a", "b"), got)
    }

    @Test fun createsObjectOnceAnId() {
        val api = ObjectApi(ApiRegistrar())
        // Tag 17 reads identifier 1, registers an ObjectImpl under it and replies with the
        // one-element success list [null].
        assertEquals(listOf(null), call(17, api, 1L))
        assertSame(api, (api.registrar.instanceManager[1L] as ObjectImpl).api)
        // With the same identifier again, addInstance's require fails, and the
        // IllegalArgumentException comes back as an error list.
        val error = call(17, api, 1L)
        // Element 0 is the exception's simple class name; element 1 is its toString, message
        // included.
        assertEquals("IllegalArgumentException", error[0])
        assertEquals("java.lang.IllegalArgumentException: Identifier is already in use: 1", error[1])
    }

    @Test fun createsNamedClient() {
        val api = ClientApi(ApiRegistrar())
        // Tag 18 takes an identifier, then a name, and registers a NamedClientImpl carrying that
        // name.
        assertEquals(listOf(null), call(18, api, 2L, "chan"))
        assertEquals("chan", (api.registrar.instanceManager[2L] as NamedClientImpl).name)
    }

    @Test fun checksSslError() {
        val error = SslError(SslError.SSL_EXPIRED, null as SslCertificate?, "https://localhost")
        // Tag 19 replies whether the SslError has the given kind; SSL_EXPIRED matches EXPIRED.
        assertEquals(listOf(true), call(19, Any(), error, SslErrorKind.EXPIRED))
        // This error does not have UNTRUSTED, so the reply is false.
        assertEquals(listOf(false), call(19, Any(), error, SslErrorKind.UNTRUSTED))
        // UNKNOWN is rejected with an IllegalArgumentException error reply rather than a false.
        assertEquals("IllegalArgumentException", call(19, Any(), error, SslErrorKind.UNKNOWN)[0])
    }

    @Test fun registersWebStorage() {
        val api = NativeApi(ApiRegistrar())
        // Tag 20 registers a WebStorage instance under identifier 3.
        assertEquals(listOf(null), call(20, api, 3L))
        assertTrue(api.registrar.instanceManager[3L] is WebStorage)
    }

    @Test fun createsDefaultClient() {
        val api = ClientApi(ApiRegistrar())
        // On a ClientApi, tag 0 registers a DefaultClientImpl that holds that api.
        assertEquals(listOf(null), call(0, api, 4L))
        assertSame(api, (api.registrar.instanceManager[4L] as DefaultClientImpl).api)
    }

    @Test fun sendsFailureMessageToErrorSink() {
        val got = mutableListOf<String>()
        // Tag 7 sends the exception's message; when there is no message it sends toString, here
        // java.lang.Exception.
        TaggedDispatcher(7, ErrorSink { got.add(it) }).onFailure(Exception("boom"))
        TaggedDispatcher(7, ErrorSink { got.add(it) }).onFailure(Exception())
        assertEquals(listOf("boom", "java.lang.Exception"), got)
    }

    @Test fun repliesWithPhoneNumberHintFailure() {
        var reply: Any? = null
        // On failure the hint request logs a message built from the exception's message, then
        // replies through its ReplyReceiver.
        TaggedDispatcher(0, HintRequest { reply = it }).onFailure(Exception("no hint"))
        val message = "Failed to get phone number hint intent: no hint"
        assertEquals(listOf(message), logs("Pinput/SmartAuth"))
        // The reply is an error list for a new Exception carrying the logged message; take(2)
        // drops the third element, the stack-trace details.
        assertEquals(listOf("Exception", "java.lang.Exception: $message"), (reply as List<*>).take(2))
    }

    @Test fun attachesCompleters() {
        val completer = ResultCompleter {}
        val registry = CameraRegistry()
        // Tag 1 stores the completer as the registry's deinitCompleter and returns a fixed string.
        assertEquals("CameraRepository-deinit", TaggedDispatcher(1, registry).setCompleter(completer))
        assertSame(completer, registry.deinitCompleter)
        val settable = SettableResult()
        // Tag 2's string includes the holder's hashCode, so it differs for each instance.
        assertEquals("SettableFuture hashCode: ${settable.hashCode()}", TaggedDispatcher(2, settable).setCompleter(completer))
        assertSame(completer, settable.completer)
        val output = OutputSurface()
        // Tag 3 stores the completer as closeCompleter.
        assertEquals("SurfaceOutputImpl close future complete", TaggedDispatcher(3, output).setCompleter(completer))
        assertSame(completer, output.closeCompleter)
    }

    @Test fun fetchesCameraAvailability() {
        // An inline executor runs the fetch on the calling thread, so the result is in place when
        // setCompleter returns.
        val observable = AvailabilityObservable(Executor { it.run() })
        observable.value = "available"
        var got: Any? = null
        // The completer receives the observable's current value, "available".
        assertEquals("FetchData for CameraAvailability", TaggedDispatcher(0, observable).setCompleter { got = it })
        assertEquals("available", got)
    }
}
