package cc.soldera.scorekeeper

/**
 * Makes the same list() call; the save flow uses it to refresh afterwards.
 */
internal suspend fun teamArchiveListingReload(store: TeamArchiveRoomStore): TeamArchiveStore.Listing = store.list()
