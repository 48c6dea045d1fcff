/*
 * Camera types: a listener fed by an image-reader handle, a registry holding a lock and a deinit
 * completer, and a Runnable whose tag picks its work. Tag 27 passes the AvailabilityObservable's
 * value, read at run time, to the completer; other tags do nothing.
 */
package camera

import futures.ResultCompleter
import observe.AvailabilityObservable
import resources.ClosableResource

interface ImageAvailableListener {
    fun onImageAvailable(image: ImageReaderHandle)
}

/** A camera image reader; the caller implements it. */
fun interface ImageReaderHandle {
    /** Null when no image waits; may throw IllegalStateException. */
    fun acquireLatestImage(): ClosableResource?
}

class CameraRegistry {
    val lock = Any()
    var deinitCompleter: ResultCompleter? = null
}

/**
 * A task run on an executor: [tag] selects the behaviour and [target] is the object it works on.
 */
class TaggedTask(private val target: Any, private val tag: Int, private val completer: ResultCompleter?) : Runnable {
    override fun run() {
        when (tag) {
            27 -> completer?.set((target as AvailabilityObservable).value)
        }
    }
}
