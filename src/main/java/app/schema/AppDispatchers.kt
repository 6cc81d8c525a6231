package app.schema

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatcher that file reads and parses run on. */
object AppDispatchers {
    fun io(): CoroutineDispatcher = Dispatchers.IO
}
