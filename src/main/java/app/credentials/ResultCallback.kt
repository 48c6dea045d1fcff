/*
 * A fun interface, so a lambda can take each result.
 */
package credentials

/** Gets a credential request's result; the caller implements it. */
fun interface ResultCallback {
    fun deliver(result: Any?)
}
