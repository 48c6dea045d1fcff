/*
 * A fun interface, so a lambda can act as the transform.
 */
package transforms

/** Turns a value into another; the caller implements it. */
fun interface Transform {
    fun transform(value: Any?): Any?
}
