/*
 * value is volatile, so a write on one thread is visible when the executor reads it.
 */
package observe

import java.util.concurrent.Executor

/** The camera availability: its current [value], read on [executor]. */
class AvailabilityObservable(val executor: Executor) {
    @Volatile var value: Any? = null
}
