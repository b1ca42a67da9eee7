/*
 * Validates archive bytes: the id must be the lowercase hex SHA-256 of the bytes, with at most
 * 100,000,000 bytes, before AppleTeamArchiveIntegrity.inspect reads them.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.AppleTeamArchiveIntegrity
import java.io.ByteArrayInputStream
import java.security.MessageDigest

object TeamArchiveBytes {
    const val libraryLimit = 50_000_000L
    fun validate(id: String, bytes: ByteArray) {
        require(id.matches(Regex("[a-f0-9]{64}")) && bytes.size <= 100_000_000) { "档案编号或大小无效" }
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // The comparison is exact, so any single changed byte fails here.
        require(id == digest.joinToString("") { "%02x".format(it) }) { "球队档案校验失败，原有资料未修改" }
        ByteArrayInputStream(bytes).use(AppleTeamArchiveIntegrity::inspect)
    }
}
