/*
 * A single-method interface, so a Kotlin lambda can stand in for it.
 */
package app.handlers

/** Told whether the framework handled a key event; the caller implements it. */
fun interface KeyEventResponder {
    fun onHandled(handled: Boolean)
}
