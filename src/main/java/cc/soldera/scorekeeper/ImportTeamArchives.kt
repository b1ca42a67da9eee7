/*
 * Checks a batch of team archive rows against the stored archives: batch IDs must be distinct, the
 * merged ID count at most 100, and the merged total size at most 50,000,000 bytes; then each row
 * is validated and inserted only if its ID is new.
 */
package cc.soldera.scorekeeper

private const val maxTotalArchiveBytes = 50_000_000L

suspend fun GameRepository.importTeamArchives(rows: List<TeamArchiveEntity>) {
    require(rows.map(TeamArchiveEntity::id).distinct().size == rows.size) { "档案编号重复" }
    val existingIDs = db.dao().allTeamArchives().map(TeamArchiveEntity::id)
    // Example: 98 stored plus 3 new IDs gives 101 and fails.
    require((existingIDs + rows.map(TeamArchiveEntity::id)).distinct().size <= 100) {
        "档案库最多保存 100 份档案"
    }

    val current = db.dao().allTeamArchives().associateBy(TeamArchiveEntity::id)
    val merged = current.values + rows
    // Stored rows come first, so for a shared ID the stored row's size is counted.
    val unique = merged.distinctBy(TeamArchiveEntity::id)
    require(unique.sumOf { it.original.size.toLong() } <= maxTotalArchiveBytes) {
        "档案库超过 50 MB，无法加入本机备份"
    }
    for (row in rows) {
        TeamArchiveBytes.validate(row.id, row.original)
        val existing = current[row.id]
        if (existing != null) {
            // An identical re-import is skipped rather than rewritten.
            require(existing.original.contentEquals(row.original)) {
                "同编号档案内容不同，原资料未修改"
            }
        } else {
            db.dao().insertTeamArchive(row)
        }
    }
    beforeCommit()
}
