/*
 * Accepts a UUID string only when parsing and reformatting it gives back the same text, ignoring
 * case; otherwise it throws IllegalArgumentException.
 */
package cc.soldera.core

import java.util.UUID

internal fun appleUUID(value: String): String = UUID.fromString(value).toString().takeIf { it.equals(value, true) } ?: throw IllegalArgumentException("编号格式无效")

@JvmName("appleUUIDOf")
internal fun String.appleUUID(): String = appleUUID(this)
