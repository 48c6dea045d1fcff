/*
 * Holds a three-image buffer; a fourth enqueue closes the oldest.
 */
package capture

import app.handlers.ImageBuffer

/** Zero-shutter-lag capture: the newest camera images wait in [ringBuffer]. */
class ZslController {
    val ringBuffer = ImageBuffer(3)
}
