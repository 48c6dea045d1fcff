/*
 * Preview surface handshake: a SurfaceSupplier is handed each SurfaceOrder, whose provide takes a
 * surface together with the executor and callback that receive the request's result.
 */
package preview

import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor
import java.util.function.Consumer

interface SurfaceSupplier {
    fun onSurfaceRequested(request: SurfaceOrder)
}

/** A request for a preview surface; the caller implements it. */
interface SurfaceOrder {
    val resolution: Size

    /** [callback] gets the request's result on [executor]. */
    fun provide(surface: Surface, executor: Executor, callback: Consumer<Any?>)
}
