package cc.soldera.scorekeeper

import kotlinx.serialization.Serializable

/**
 * Property names are its serialized keys, so renaming one breaks decoding.
 */
@Serializable
internal data class DeviceEnvelope(
    val format   : String,
    val version  : Int,
    val payload  : String,
    val checksum : String,
)
