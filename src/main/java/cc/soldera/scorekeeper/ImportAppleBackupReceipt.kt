package cc.soldera.scorekeeper

/** Hands the bytes of an Apple backup to the repository for import. */
suspend fun ScorekeeperViewModel.importAppleBackupReceipt(bytes: ByteArray): AppleImportReceipt =
    repository.importAppleBackup(bytes)
