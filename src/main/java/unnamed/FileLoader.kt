/*
 * Reads a file through readContents until close is called, after which readFile throws
 * IllegalStateException; a file that cannot be found yields FileContents(true) instead of an
 * exception.
 */
package unnamed

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicBoolean

open class FileLoader(
    private val file: File,
) : Closeable {
    private val closed = AtomicBoolean(false)

    open suspend fun readFile(): FileContents {
        // Fail Fast
        if (closed.get()) {
            error("This scope has already been closed.")
        }

        return try {
            FileInputStream(file).use { stream -> readContents(stream) }
        } catch (e: FileNotFoundException) {
            // An open that failed although the file exists is retried once, and a second failure
            // propagates to the caller.
            if (file.exists()) {
                return FileInputStream(file).use { stream -> readContents(stream) }
            }
            FileContents(true)
        }
    }

    override fun close() {
        closed.set(true)
    }
}
