package cc.soldera.scorekeeper

import kotlinx.serialization.Serializable

/**
 * File-private; property names are its serialized keys, so renaming one breaks decoding.
 */
@Serializable
private data class DeviceEnvelope(
    val format   : String,
    val version  : Int,
    val payload  : String,
    val checksum : String,
)
