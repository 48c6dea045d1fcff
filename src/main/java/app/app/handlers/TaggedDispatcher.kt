/*
 * Lets one class stand in for many unrelated listener and callback interfaces: each override reads
 * the integer tag to pick a branch, then casts target to the type that branch needs and acts on
 * it. The tag and the target type must match, since a mismatch shows up only as a
 * ClassCastException when the callback fires. Camera image, surface and future-completer callbacks
 * prepare or hand over camera resources. The channel and task callbacks unpack incoming messages,
 * register objects with an instance manager, and send wrapped success or error lists back to the
 * caller.
 */
package app.handlers

import android.net.http.SslError
import android.util.Log
import android.view.View
import android.webkit.WebStorage

import androidx.credentials.playservices.HiddenActivity

import callbacks.TaggedSurfaceCallback

import camera.CameraRegistry
import camera.ImageAvailableListener
import camera.ImageReaderHandle
import camera.TaggedTask

import capture.ZslController

import chain.AsyncStep

import channels.CallHandler
import channels.ReplyReceiver

import common.CamLog
import common.ErrorLists
import common.FailureFactory
import common.FailureResults
import common.LogSetup
import common.SuccessLists

import credentials.ResultCallback

import futures.CompleterResolver
import futures.ResultCompleter

import io.flutter.view.TextureRegistry.SurfaceProducer

import java.util.concurrent.Executors

import messaging.MessageReply

import observe.AvailabilityObservable

import org.json.JSONException
import org.json.JSONObject

import outcome.FailureInspector

import plugin.ErrorSink
import plugin.PreviewHost
import plugin.SuccessSink

import preview.SurfaceOrder
import preview.SurfaceSupplier

import processing.OutputSurface
import processing.SettableResult

import resources.ClosableResource

import results.PendingResult

import smartauth.HintRequest

import tasks.CompleteListener
import tasks.FailureListener
import tasks.PendingTask
import tasks.SuccessListener

import transforms.Transform

import views.ViewMatcher

import webview.ChannelError
import webview.ClientApi
import webview.DefaultClientImpl
import webview.NamedClientImpl
import webview.NativeApi
import webview.ObjectApi
import webview.ObjectImpl
import webview.PendingRemoval
import webview.SslErrorKind

/**
 * One callback object for many listener interfaces: [tag] selects the behaviour and
 * [target] is the object the callback works on.
 */
class TaggedDispatcher(@JvmField val tag: Int, @JvmField val target: Any) :
    ImageAvailableListener, CompleterResolver, SurfaceSupplier, CompleteListener, FailureListener,
    SuccessListener, AsyncStep, ReplyReceiver, CallHandler, ViewMatcher {
    /**
     * The host is ignored; this constructor always uses tag 4 with the producer as target, which
     * is the pairing onSurfaceRequested relies on when it casts target to SurfaceProducer.
     */
    constructor(host: PreviewHost, producer: SurfaceProducer) : this(4, producer)

    /**
     * Tag 0 drains and closes one stray image. Every other tag treats target as a ZslController
     * and feeds it the newest image.
     */
    override fun onImageAvailable(image: ImageReaderHandle) {
        when (tag) {
            0 -> {
                try {
                    // acquireLatestImage can throw IllegalStateException, for example when the
                    // reader has no free image slot. Both branches catch it so a failed acquire
                    // never escapes the listener.
                    val leftover = image.acquireLatestImage()
                    if (leftover != null) {
                        LogSetup.prepare()
                        CamLog.warn(
                            "CaptureNode",
                            "Discarding ImageProxy which was inadvertently acquired: $leftover"
                        )
                        // Closing the acquired image releases its reader slot; leaving it open
                        // would use up the reader's buffers.
                        leftover.close()
                    }
                } catch (e: IllegalStateException) {
                    // No image could be acquired, so there is nothing to discard.
                }
                return
            }

            else -> {
                val controller = target as ZslController
                try {
                    val latest = image.acquireLatestImage()
                    if (latest != null) {
                        // Only a non-null image is queued, so an empty acquire adds nothing to the
                        // ring buffer.
                        controller.ringBuffer.enqueue(latest)
                    }
                } catch (e: IllegalStateException) {
                    CamLog.error(
                        "ZslControlImpl",
                        "Failed to acquire latest image IllegalStateException = " + e.message
                    )
                }
                return
            }
        }
    }

    /**
     * Target must be a Transform, and its result must be a PendingResult or the cast throws.
     */
    override fun apply(o: Any?): PendingResult {
        return (target as Transform).transform(o) as PendingResult
    }

    override fun matchesViewClass(view: View?): Boolean {
        // Returns true if the view is an instance of at least one listed class. A null view or an
        // empty array gives false, because isInstance(null) is false.
        return (target as Array<Class<*>>).any { it.isInstance(view) }
    }

    /**
     * Closes the target whenever the task completes, whether it succeeded or failed, because the
     * task is never inspected.
     */
    override fun onComplete(task: PendingTask) {
        (target as ClosableResource).close()
    }

    override fun onSurfaceRequested(request: SurfaceOrder) {
        // The callback is registered before the size is set and the surface is read, so it is in
        // place for any producer events that follow.
        val callback = TaggedSurfaceCallback(4, request)
        val producer = target as SurfaceProducer
        producer.setCallback(callback)
        val size = request.resolution
        // The producer is resized to the requested resolution before its surface is taken. For
        // example, a 1280x720 request yields setSize(1280, 720).
        producer.setSize(size.width, size.height)
        val surface = producer.surface
        // Each request gets its own single-thread executor for the result callback, shut down once
        // the result is in so that its thread does not stay behind.
        val executor = Executors.newSingleThreadExecutor()
        // TaggedCallback with tag 2 receives the provided surface. The chained shutdown runs after
        // it, on the same executor.
        request.provide(surface, executor, TaggedCallback(2, surface).andThen { executor.shutdown() })
    }

    override fun onMessageReceived(o: Any?) {
        when (tag) {
            // A missing message, or JSON that fails to parse, leaves handled false. The responder
            // is then still told the event was not handled, rather than never hearing back.
            14 -> {
                var handled = false
                try {
                    if (o != null) {
                        handled = (o as JSONObject).getBoolean("handled")
                    }
                } catch (e: JSONException) {
                    Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                }
                ((target as TaggedDispatcher).target as KeyEventResponder).onHandled(handled)
                return
            }
            else -> {
                // A List reply with two or more entries is treated as an error and logged. A
                // shorter list returns quietly. Any non-list reply, including null, counts as a
                // failed connection.
                val identifier = (target as PendingRemoval).identifier
                if (o is List<*>) {
                    if (o.size > 1) {
                        FailureFactory.create(ChannelError(o[0] as String, o[1] as String, o[2] as String?))
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $identifier"
                        )
                    }
                    return
                }
                FailureFactory.create(
                    ChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                        ""
                    )
                )
                Log.e(
                    "PigeonProxyApiRegistrar",
                    "Failed to remove Dart strong reference with identifier: $identifier"
                )
                return
            }
        }
    }

    override fun forward(o: Any?) {
        when (tag) {
            5 -> {
                (target as SuccessSink).accept(o)
                return
            }

            // Tags 6 and 10 pass the value through the Transform and discard its result.
            6 -> {
                (target as Transform).transform(o)
                return
            }
            10 -> {
                (target as Transform).transform(o)
                return
            }

            // Tags 23, 24, 25 and every unlisted tag take the same path: they deliver the value to
            // target as a ResultCallback.
            23 -> {
                HiddenActivity.Companion
                (target as ResultCallback).deliver(o)
                return
            }

            24 -> {
                HiddenActivity.Companion
                (target as ResultCallback).deliver(o)
                return
            }

            25 -> {
                HiddenActivity.Companion
                (target as ResultCallback).deliver(o)
                return
            }

            else -> {
                HiddenActivity.Companion
                (target as ResultCallback).deliver(o)
                return
            }
        }
    }

    override fun onMethodCall(o: Any?, r: MessageReply) {
        when (tag) {
            17 -> {
                val api = target as ObjectApi
                // The argument list's first entry is the identifier under which the new object is
                // registered. Any Throwable from registration is caught and sent back as an error
                // list, so the caller gets a reply instead of the handler crashing.
                val identifier = (o as List<Any?>)[0] as Long
                val wrapped = try {
                    api.registrar.instanceManager.addInstance(identifier, ObjectImpl(api))
                    SuccessLists.of(null)
                } catch (e: Throwable) {
                    ErrorLists.of(e)
                }
                r.send(wrapped)
                return
            }

            18 -> {
                val api = target as ClientApi
                val args = o as List<Any?>
                // The second argument is the name passed into NamedClientImpl along with the api.
                val identifier = args[0] as Long
                val name = args[1] as String
                val wrapped = try {
                    api.registrar.instanceManager.addInstance(identifier, NamedClientImpl(name, api))
                    SuccessLists.of(null)
                } catch (e: Throwable) {
                    ErrorLists.of(e)
                }
                r.send(wrapped)
                return
            }

            19 -> {
                val args = o as List<Any?>
                val sslError = args[0] as SslError
                val kind = args[1] as SslErrorKind
                val wrapped = try {
                    // Maps the channel's error kind to the platform's SslError code.
                    val code = when (kind) {
                        SslErrorKind.DATE_INVALID -> SslError.SSL_DATE_INVALID
                        SslErrorKind.EXPIRED -> SslError.SSL_EXPIRED
                        SslErrorKind.ID_MISMATCH -> SslError.SSL_IDMISMATCH
                        SslErrorKind.INVALID -> SslError.SSL_INVALID
                        SslErrorKind.NOT_YET_VALID -> SslError.SSL_NOTYETVALID
                        SslErrorKind.UNTRUSTED -> SslError.SSL_UNTRUSTED
                        SslErrorKind.UNKNOWN ->
                            throw IllegalArgumentException("$kind doesn't represent a native value.")
                    }
                    SuccessLists.of(sslError.hasError(code))
                } catch (e: Throwable) {
                    ErrorLists.of(e)
                }
                r.send(wrapped)
                return
            }

            20 -> {
                val api = target as NativeApi
                val identifier = (o as List<Any?>)[0] as Long
                val wrapped = try {
                    // Registers the process-wide WebStorage instance, not a new object, under the
                    // given identifier.
                    api.registrar.instanceManager.addInstance(identifier, WebStorage.getInstance())
                    SuccessLists.of(null)
                } catch (e: Throwable) {
                    ErrorLists.of(e)
                }
                r.send(wrapped)
                return
            }

            else -> {
                val api = target as ClientApi
                val identifier = (o as List<Any?>)[0] as Long
                val wrapped = try {
                    // Every unlisted tag registers a DefaultClientImpl, which takes only the api
                    // and no name.
                    api.registrar.instanceManager.addInstance(identifier, DefaultClientImpl(api))
                    SuccessLists.of(null)
                } catch (e: Throwable) {
                    ErrorLists.of(e)
                }
                r.send(wrapped)
                return
            }
        }
    }

    override fun onFailure(e: Exception) {
        when (tag) {
            // Tag 7 uses the localized message, falling back to toString when there is none, so
            // the sink always gets a non-null string.
            7 -> (target as ErrorSink).accept(e.localizedMessage ?: e.toString())
            else -> {
                val message = "Failed to get phone number hint intent: " + e.message
                Log.e("Pinput/SmartAuth", message)
                // The logged message is wrapped as a failure. Its exception is read back, and the
                // hint request's reply is sent an error result when one exists, or a null success
                // otherwise.
                val failure = FailureFactory.create(Exception(message))
                val request = target as HintRequest
                val error = FailureInspector.exceptionOf(failure)
                val reply = request.reply
                if (error != null) {
                    reply.onMessageReceived(FailureResults.of(error))
                } else {
                    reply.onMessageReceived(SuccessLists.of(null))
                }
            }
        }
    }

    override fun setCompleter(completer: ResultCompleter?): Any {
        when (tag) {
            1 -> {
                val registry = target as CameraRegistry
                // The completer is stored while holding the registry's lock, so other code that
                // takes that lock sees it consistently.
                return synchronized(registry.lock) {
                    registry.deinitCompleter = completer
                    "CameraRepository-deinit"
                }
            }

            2 -> {
                val settable = target as SettableResult
                // The completer is kept on the settable result, and the returned text carries that
                // object's hashCode.
                settable.completer = completer
                return "SettableFuture hashCode: " + settable.hashCode()
            }

            3 -> {
                (target as OutputSurface).closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }

            else -> {
                val observable = target as AvailabilityObservable
                // The completer is not stored here; it is handed to a TaggedTask with tag 27 and
                // run on the observable's own executor.
                observable.executor.execute(TaggedTask(observable, 27, completer))
                return "FetchData for CameraAvailability"
            }
        }
    }

}
