/*
 * Decodes a launch-screen configuration from JSON bytes, checks it with validate, and provides a
 * bundled default. decode caps the input size, parses it, maps it to this class and validates it,
 * so every instance decode returns has passed validate. isInSchedule tests a time against the
 * optional start and end window.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
public data class LaunchScreenConfiguration(
  public val schemaVersion: Int,
  public val revision: Long,
  public val enabled: Boolean,
  public val message: String,
  public val displayDurationMs: Int,
  public val updatedAt: Long? = null,
  public val startsAt: Long? = null,
  public val endsAt: Long? = null,
  public val backgroundImage: LaunchBackgroundImage? = null
) {
  public fun validate() {
    // Counts code points rather than UTF-16 chars, so the 40 limit is per character.
    val points = message.codePoints().toArray()
    require(schemaVersion == 1 && revision >= 0 && points.size <= 40)
    // Rejects control characters other than newline, DEL, and surrogate values.
    require(points.none {
      (it.toUInt() < 0x20u && it != 0xa) ||
        it == 127 ||
        (it.toUInt() in 0xd800u..0xdfffu)
    })
    require(message.count { c -> c == '\n'} <= 1)
    require(displayDurationMs in 300..2000)
    // Timestamps are epoch milliseconds no later than 2100-01-01T00:00:00Z.
    require(buildList {
      updatedAt?.let { add(it) }
      startsAt?.let { add(it) }
      endsAt?.let { add(it) }
    }.all {
      it >= 0 && it < 4102444800001
    })
    startsAt?.let {
      // An equal start and end fails, so the window is never empty.
      require(endsAt == null ||
        endsAt > it)
    }
    backgroundImage?.validate()
  }
  public fun isInSchedule(at: Long): Boolean {
    // Null bounds are open; the end is exclusive, so startsAt=100, endsAt=200, at=200 gives false.
    return (startsAt == null || at >= startsAt) &&
      (endsAt == null ||
        at < endsAt)
  }

  public companion object {
    public fun decode(bytes: ByteArray): LaunchScreenConfiguration {
      val data = bytes
      // Rejects input over 16384 bytes before any parsing.
      require(data.size <= 16 * 1024)
      return TeamDirectoryJson.format.decodeFromJsonElement(serializer(),
        AppleWireJson.parse(data)).also {
        it.validate()
      }
    }

    public val bundled: LaunchScreenConfiguration = LaunchScreenConfiguration(
      schemaVersion = 1, revision = 0, enabled = true, message = "每一球 都有迹可循", displayDurationMs = 800
    )
  }
}
