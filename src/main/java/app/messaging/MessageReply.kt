/*
 * A fun interface, so a lambda can serve as the reply sender.
 */
package messaging

/** Sends a method call's reply back over the channel; the caller implements it. */
fun interface MessageReply {
    fun send(reply: Any?)
}
