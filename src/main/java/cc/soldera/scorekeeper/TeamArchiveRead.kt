package cc.soldera.scorekeeper

import cc.soldera.core.AppleTeamArchive

/**
 * Suspending wrapper that loads one team archive from the store by id.
 */
internal suspend fun teamArchiveRead(store: TeamArchiveRoomStore, id: String): AppleTeamArchive = store.read(id)
