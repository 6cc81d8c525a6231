/*
 * Tests caching in two ways. The first test runs DefaultDatabaseManager over a folder whose byte
 * reads are counted, showing that listing an unchanged folder again reads nothing and that adding
 * a file makes it read again. The second test drives CachedLoader directly and shows entries
 * evicted by entry count, by total weight and by age.
 */
package app.schema

import com.altatix.cache.MemoryPolicy
import com.altatix.diagram.schema.DefaultDatabaseManager
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CachedLoaderTest {
    @Test
    fun `an unchanged folder is answered from the cache, a changed one is read again`(@TempDir dir: Path) = runBlocking {
        dir.resolve("db").toFile().mkdirs()
        dir.resolve("db/V1__init.sql").writeText("CREATE TABLE users (id INT PRIMARY KEY);")
        var reads = 0
        val folder = FolderWorkspace(dir)
        // Delegates every Workspace call to the folder and only wraps readBytes, so `reads` counts
        // each file read the manager makes.
        val counting = object : Workspace by folder {
            override fun readBytes(path: String): ByteArray = folder.readBytes(path).also { reads++ }
        }
        val manager = DefaultDatabaseManager(counting)
        val first = manager.listDatabaseRoots()
        val readsAfterFirst = reads
        assertTrue(readsAfterFirst > 0)
        assertEquals(first, manager.listDatabaseRoots())
        // The second listing equals the first and adds no reads, so it came from the cache.
        assertEquals(readsAfterFirst, reads)

        dir.resolve("db/V2__more.sql").writeText("CREATE TABLE posts (id INT PRIMARY KEY);")
        // The new V2 file changes the folder, so the listing is built again from both files and
        // more bytes are read.
        assertEquals(2, manager.listDatabaseRoots().single().fileCount)
        assertTrue(reads > readsAfterFirst)
    }

    @Test
    fun `entries leave by count, weight and age`() = runBlocking {
        var loads = 0
        // The loader returns the key as its value and bumps `loads` only when it runs, so `loads`
        // counts cache misses.
        suspend fun CachedLoader<String, String>.get(key: String) = load(key) { loads++; key }
        val scope = CoroutineScope(Dispatchers.Default)

        val counted = CachedLoader<String, String>(scope, MemoryPolicy(maxEntries = 2))
        // With room for 2 entries, a and b load, a is a hit and refreshes its use, and c is the
        // third load, which evicts b.
        counted.get("a"); counted.get("b"); counted.get("a"); counted.get("c")
        assertEquals(3, loads)
        counted.get("a"); counted.get("b")
        // a is still cached, b misses again: 4 loads in all.
        assertEquals(4, loads, "b, the least recently used, was dropped for c")

        loads = 0
        val weighed = CachedLoader<String, String>(scope, MemoryPolicy(10, maxWeight = 5), weigher = { it.length.toLong() })
        // Weights are string lengths. abc (3) and de (2) make 5. fg brings the total to 7, so abc,
        // the least recently used, goes and 4 remains. The second de is a hit.
        weighed.get("abc"); weighed.get("de"); weighed.get("fg"); weighed.get("de")
        weighed.get("abc")
        assertEquals(4, loads, "abc was dropped to keep the weight within 5")

        loads = 0
        val aged = CachedLoader<String, String>(scope, MemoryPolicy(10, ttl = Duration.ofMillis(50)))
        aged.get("a"); aged.get("a")
        // The sleep outlasts the 50 ms time-to-live, so the third get loads again.
        Thread.sleep(80)
        aged.get("a")
        assertEquals(2, loads)
    }
}
