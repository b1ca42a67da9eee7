package cc.soldera.core

import kotlinx.serialization.Serializable

/** A property-list date: seconds since the Apple reference date. */
@Serializable
@JvmInline
value class ApplePlistDate(val seconds: Double)
