/*
 * Pulls the throwable out of a Result; a success gives null.
 */
package outcome

object FailureInspector {
    fun exceptionOf(failure: Result<*>): Throwable? = failure.exceptionOrNull()
}
