/*
 * Holders whose nullable completer fields stay null until a completer is attached.
 */
package processing

import futures.ResultCompleter

class SettableResult {
    var completer: ResultCompleter? = null
}

class OutputSurface {
    var closeCompleter: ResultCompleter? = null
}
