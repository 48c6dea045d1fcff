/*
 * A fun interface, so a lambda can supply the close action.
 */
package resources

/** An acquired image, or any resource closed when a task ends; the caller implements it. */
fun interface ClosableResource {
    fun close()
}
