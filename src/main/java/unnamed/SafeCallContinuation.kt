package unnamed

/**
 * Reads the current state; a failure becomes a read error state tagged with the current version.
 */
fun safeCall(source: StoreController): suspend () -> Pair<StoreState, Boolean> = {
    val result =
        try {
            // Always reads with the lock flag true and always pairs the result with true.
            source.readState(true)
        } catch (e: Throwable) {
            ReadErrorState(e, source.versionProvider().getVersion())
        }
    result to true
}
