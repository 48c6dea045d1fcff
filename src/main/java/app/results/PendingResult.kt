package results

/** A result still to come; the caller implements it. */
interface PendingResult
