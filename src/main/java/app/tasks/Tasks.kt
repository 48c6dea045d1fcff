/*
 * Task callbacks: completion gets the task, failure gets the exception, and success forwards a
 * value.
 */
package tasks

/** A task that ends; the caller implements it. */
interface PendingTask

interface CompleteListener {
    fun onComplete(task: PendingTask)
}

interface FailureListener {
    fun onFailure(e: Exception)
}

interface SuccessListener {
    fun forward(o: Any?)
}
