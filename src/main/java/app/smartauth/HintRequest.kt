package smartauth

import channels.ReplyReceiver

/** A phone-number hint request, answered through [reply]. */
class HintRequest(val reply: ReplyReceiver)
