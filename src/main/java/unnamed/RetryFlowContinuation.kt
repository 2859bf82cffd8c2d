package unnamed

/**
 * Reads the current state; a failure becomes a read error state. The version is only
 * looked up again when the lock is held.
 */
fun retryReadState(
    source: StoreController,
    version: Int,
): suspend (Boolean) -> Pair<StoreState, Boolean> = { locked ->
    val result =
        try {
            // The returned flag always echoes locked. Only locked reads look up a fresh version on
            // failure; others reuse the version passed in.
            source.readState(locked)
        } catch (e: Throwable) {
            ReadErrorState(e, if (locked) source.versionProvider().getVersion() else version)
        }
    result to locked
}

/**
 * Reads the stored data and pairs it with its hash code and version. The version is only
 * looked up again when the lock is held.
 */
fun retryReadData(
    source: StoreController,
    version: Int,
): suspend (Boolean) -> DataSnapshot = { locked ->
    val data = source.storageConnection.value.readScope(ReadBlock(3, null))
    val currentVersion = if (locked) source.versionProvider().getVersion() else version
    DataSnapshot(data, data?.hashCode() ?: 0, currentVersion)
}
