/*
 * One asynchronous step: apply maps an input to a PendingResult.
 */
package chain

import results.PendingResult

interface AsyncStep {
    fun apply(o: Any?): PendingResult
}
