package cc.soldera.scorekeeper

/**
 * Suspending wrapper that returns the store's current archive listing via list().
 */
internal suspend fun teamArchiveListing(store: TeamArchiveRoomStore): TeamArchiveStore.Listing = store.list()
