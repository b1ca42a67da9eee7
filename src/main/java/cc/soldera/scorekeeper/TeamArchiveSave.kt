package cc.soldera.scorekeeper

/**
 * Suspending wrapper that saves a staged candidate and returns the store's Saved result.
 */
internal suspend fun teamArchiveSave(store: TeamArchiveRoomStore, candidate: TeamArchiveStore.Pending): TeamArchiveStore.Saved = store.save(candidate)
