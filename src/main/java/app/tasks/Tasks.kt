package tasks

/** A task that ends; the caller implements it. */
interface PendingTask

interface CompleteListener {
    fun onClosed(it: PendingTask)
}

interface FailureListener {
    fun onFailure(e: Exception)
}

interface SuccessListener {
    fun forward(o: Any?)
}
