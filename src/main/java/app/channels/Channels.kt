/*
 * Channel callbacks: a reply receiver, and a method-call handler answering through MessageReply.
 */
package channels

import messaging.MessageReply

fun interface ReplyReceiver {
    fun onMessageReceived(o: Any?)
}

interface CallHandler {
    fun onMethodCall(o: Any?, r: MessageReply)
}
