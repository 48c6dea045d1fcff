/*
 * Bounded image FIFO: enqueue appends, then closes and drops the oldest once size exceeds
 * capacity.
 */
package app.handlers

import java.util.ArrayDeque
import resources.ClosableResource

/**
 * Keeps the newest images up to [capacity]; the oldest is closed when a new one pushes it out.
 */
class ImageBuffer(private val capacity: Int) : ArrayDeque<ClosableResource>() {
    fun enqueue(image: ClosableResource) {
        add(image)
        if (size > capacity) {
            removeFirst().close()
        }
    }
}
