/*
 * Logging and reply helpers: CamLog's warn is gated by minLevel, which LogSetup.prepare lowers;
 * replies are lists, and an error reply has three elements.
 */
package common

import android.util.Log
import webview.ChannelError

/** The camera code's log; warnings pass only once [LogSetup.prepare] has let them through. */
object CamLog {
    /**
     * Log priorities rise with severity (WARN 5, ERROR 6), so this default blocks warn; error
     * ignores minLevel.
     */
    @JvmField var minLevel = Log.ERROR

    fun warn(tag: String, message: String) {
        if (minLevel <= Log.WARN) {
            Log.w(tag, message)
        }
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}

object LogSetup {
    fun prepare() {
        // minOf keeps any lower level already set.
        CamLog.minLevel = minOf(CamLog.minLevel, Log.WARN)
    }
}

/** A channel's success reply. */
object SuccessLists {
    fun of(value: Any?): List<Any?> = listOf(value)
}

/** A channel's error reply: code, message and details. */
object ErrorLists {
    fun of(e: Throwable): List<Any?> =
        if (e is ChannelError) {
            listOf(e.code, e.message, e.details)
        } else {
            // Other throwables give their simple class name, toString, then cause and stack trace.
            listOf(e.javaClass.simpleName, e.toString(), "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e))
        }
}

object FailureResults {
    fun of(e: Throwable): List<Any?> = ErrorLists.of(e)
}

object FailureFactory {
    fun create(e: Throwable): Result<Nothing> = Result.failure(e)
}
