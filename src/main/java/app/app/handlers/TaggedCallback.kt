/*
 * A Consumer whose tag picks what happens to a request's result: tag 2 releases the target
 * Surface, and any other tag ignores the result.
 */
package app.handlers

import android.view.Surface
import java.util.function.Consumer

/**
 * The result callback of a surface request: [tag] selects the behaviour and [target] is the
 * object it works on.
 */
class TaggedCallback(@JvmField val tag: Int, @JvmField val target: Any) : Consumer<Any?> {
    override fun accept(result: Any?) {
        when (tag) {
            // The request is done with the surface, whatever its result.
            2 -> (target as Surface).release()
        }
    }
}
