package cc.soldera.core

/**
 * Read from a shared match's accessMode by name; an unknown name throws.
 */
enum class HistoricalWatchMode { restricted }
