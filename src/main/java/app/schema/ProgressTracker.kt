package app.schema

import com.altatix.notification.Work
import java.util.concurrent.ConcurrentHashMap

/** Keeps the work that is running; each [begin] gives a [Task] that ends by completing, cancelling or failing. */
class ProgressTracker {
    private val running: MutableSet<Task> = ConcurrentHashMap.newKeySet()

    fun begin(work: Work): Task = Task(work).also { running.add(it) }

    inner class Task(val work: Work) {
        fun complete(result: String) {
            running.remove(this)
        }

        fun cancel() {
            running.remove(this)
        }

        fun fail(report: String) {
            running.remove(this)
        }
    }
}

/** Turns errors into the text a failed task reports. */
object ErrorReports {
    fun wrapped(error: Throwable): String = "${error::class.simpleName}: ${error.message.orEmpty()}"
}
