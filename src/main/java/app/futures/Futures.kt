/*
 * setCompleter takes a possibly null ResultCompleter and returns a non-null value.
 */
package futures

interface CompleterResolver {
    fun setCompleter(completer: ResultCompleter?): Any
}

/** Completes a future with a value; the caller implements it. */
fun interface ResultCompleter {
    fun set(value: Any?)
}
