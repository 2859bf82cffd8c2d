/*
 * Tests FileLoader, the StoreController reads through safeCall, retryReadState and retryReadData,
 * and ReadBlock's retries, each on files in a TemporaryFolder.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException

class StoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun file(text: String) = folder.newFile().apply { writeText(text) }

    @Test
    fun fileLoaderReadsTextOrMarksAMissingFileAndRefusesReadsAfterClose() = runBlocking {
        val loader = FileLoader(file("hello"))
        assertEquals(FileContents(false, "hello"), loader.readFile())
        // A missing path gives FileContents(true) with empty text instead of throwing.
        assertEquals(FileContents(true), FileLoader(File(folder.root, "missing")).readFile())
        loader.close()
        // assertThrows takes a plain lambda, so the suspend read runs inside runBlocking.
        assertThrows(IllegalStateException::class.java) { runBlocking { loader.readFile() } }
        Unit
    }

    @Test
    fun storeReadsGiveTheSnapshot() = runBlocking {
        val store = StoreController(file("data"))
        val contents = FileContents(false, "data")
        // The expected snapshot holds the contents' hashCode and version 0, the store's own
        // version.
        val snapshot = DataSnapshot(contents, contents.hashCode(), 0)
        assertEquals(snapshot to true, safeCall(store)())
        assertEquals(snapshot to false, retryReadState(store, 0)(false))
        assertEquals(snapshot.copy(version = 7), retryReadData(store, 7)(false))
    }

    @Test
    fun aFailedReadBecomesAnErrorStateWithTheFreshVersionOnlyWhenLocked() = runBlocking {
        // A directory in place of the file makes every read fail.
        val store = StoreController(folder.newFolder())
        assertEquals(0, (safeCall(store)().first as ReadErrorState).version)
        // Locked reads take the store's version 0, and unlocked ones take the 7 passed in.
        assertEquals(0, (retryReadState(store, 7)(true).first as ReadErrorState).version)
        assertEquals(7, (retryReadState(store, 7)(false).first as ReadErrorState).version)
    }

    @Test
    fun aReadIsRetriedWhileItThrowsAnIOException() = runBlocking {
        var failures = 2
        val flaky =
            object : FileLoader(file("late")) {
                override suspend fun readFile(): FileContents {
                    // The check happens before the decrement: the first two calls see 2 and 1 and
                    // throw, the third sees 0 and reads, so three attempts are just enough.
                    if (failures-- > 0) throw IOException("busy")
                    return super.readFile()
                }
            }
        assertEquals(FileContents(false, "late"), ReadBlock(3, null).read(flaky))
    }
}
