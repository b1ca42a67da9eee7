package cc.soldera.core

/**
 * Read from a shared match's accessMode by name; an unknown name throws. Closing revokes the named
 * viewers and the old invitations.
 */
enum class HistoricalWatchMode { restricted, closed }
