package cc.soldera.scorekeeper

/**
 * The generated equals compares original by array reference, not by byte contents.
 */
internal data class TeamArchiveEntity(
    val id: String,
    val original: ByteArray,
)
