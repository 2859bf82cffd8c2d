package unnamed

import java.io.File
import java.io.IOException
import java.io.InputStream

/** The text of a file; FileContents(true) marks a file that is missing. */
data class FileContents(
    val missing: Boolean,
    val text: String = "",
)

fun readContents(stream: InputStream): FileContents = FileContents(false, stream.bufferedReader().readText())

sealed class StoreState

data class DataSnapshot(
    val data: FileContents?,
    val hashCode: Int,
    val version: Int,
) : StoreState()

data class ReadErrorState(
    val error: Throwable,
    val version: Int,
) : StoreState()

fun interface VersionProvider {
    fun getVersion(): Int
}

/** A store kept in one file. */
class StoreController(
    file: File,
) {
    val storageConnection = lazy { StorageConnection(file) }

    private val version = 0

    fun versionProvider() = VersionProvider { version }

    suspend fun readState(locked: Boolean): StoreState = retryReadData(this, version)(locked)
}

class StorageConnection(
    private val file: File,
) {
    /** Runs the block with a FileLoader on the file, and closes the loader after. */
    suspend fun readScope(block: ReadBlock): FileContents? = FileLoader(file).use { block.read(it) }
}

/** Reads up to [attempts] times while reading throws an IOException; then gives [fallback], or throws where it is null. */
class ReadBlock(
    private val attempts: Int,
    private val fallback: FileContents?,
) {
    suspend fun read(loader: FileLoader): FileContents? {
        repeat(attempts) { attempt ->
            try {
                return loader.readFile()
            } catch (e: IOException) {
                if (attempt == attempts - 1 && fallback == null) throw e
            }
        }
        return fallback
    }
}
