/*
 * A marker host interface plus two sinks: one for values, one for error messages.
 */
package plugin

/** These are implemented by the plugin's caller. */
interface PreviewHost

fun interface SuccessSink {
    fun accept(value: Any?)
}

fun interface ErrorSink {
    fun accept(message: String)
}
