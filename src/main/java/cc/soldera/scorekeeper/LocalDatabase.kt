/*
 * Defines the Room database over eight entity tables at schema version 5, along with the SQL steps
 * that upgrade an older database file one version at a time. `open` builds a database object from
 * a Context and a file name and registers all four steps. Room chains the steps it needs: a
 * version 2 file, for example, runs `MIGRATION_2_3`, then `MIGRATION_3_4`, then `MIGRATION_4_5`.
 * Each step has to leave its tables in exactly the shape the schema check expects, or opening the
 * database fails.
 */
package cc.soldera.scorekeeper

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version here must match the version passed to the open delegate in LocalDatabase_Impl. With
 * exportSchema false, Room writes no schema file for this database.
 */
@Database(
    entities = [TeamEntity::class, GameEntity::class, OperationEntity::class, CorrectionDraftEntity::class, AppleBackupEntity::class, AppleGameSourceEntity::class, AppleOriginalOperationEntity::class, TeamArchiveEntity::class],
    version = 5,
    exportSchema = false,
)
abstract class LocalDatabase : RoomDatabase() {
    /**
     * Returns the single data access object. LocalDatabase_Impl creates it on first use and reuses
     * it afterwards.
     */
    abstract fun dao(): LocalDao

    companion object {
        /**
         * Each call builds a separate database object over the named file. The name defaults to
         * soldera.db.
         */
        fun open(context: Context, name: String = "soldera.db"): LocalDatabase =
            Room.databaseBuilder(context, LocalDatabase::class.java, name)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .build()

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a default to add a NOT NULL column to a table that has rows. The
                // DEFAULT 1 fills existing games and matches the default the schema check expects.
                db.execSQL("ALTER TABLE games ADD COLUMN payloadVersion INTEGER NOT NULL DEFAULT 1")
            }
        }
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Making gameID the primary key allows at most one draft per game. ON DELETE
                // RESTRICT blocks deleting a game that still has a draft, once foreign keys are
                // on.
                db.execSQL("CREATE TABLE IF NOT EXISTS correction_drafts (gameID TEXT NOT NULL, payload TEXT NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(gameID), FOREIGN KEY(gameID) REFERENCES games(id) ON UPDATE NO ACTION ON DELETE RESTRICT)")
            }
        }
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Holds both the original and the current version of a backup as BLOBs.
                db.execSQL("CREATE TABLE IF NOT EXISTS apple_backups (id TEXT NOT NULL, name TEXT NOT NULL, gameCount INTEGER NOT NULL, original BLOB NOT NULL, current BLOB NOT NULL, PRIMARY KEY(id))")
                // Each game points to at most one backup. Both foreign keys use RESTRICT, so
                // neither a referenced game nor a referenced backup can be deleted while the link
                // exists.
                db.execSQL("CREATE TABLE IF NOT EXISTS apple_game_sources (gameID TEXT NOT NULL, backupID TEXT NOT NULL, PRIMARY KEY(gameID), FOREIGN KEY(gameID) REFERENCES games(id) ON UPDATE NO ACTION ON DELETE RESTRICT, FOREIGN KEY(backupID) REFERENCES apple_backups(id) ON UPDATE NO ACTION ON DELETE RESTRICT)")
                // The index names in this step must equal the ones the schema check lists, or
                // validation reports a mismatch.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_apple_game_sources_backupID ON apple_game_sources (backupID)")
                db.execSQL("CREATE TABLE IF NOT EXISTS apple_original_operations (id TEXT NOT NULL, gameID TEXT NOT NULL, PRIMARY KEY(id), FOREIGN KEY(gameID) REFERENCES games(id) ON UPDATE NO ACTION ON DELETE RESTRICT)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_apple_original_operations_gameID ON apple_original_operations (gameID)")
            }
        }
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Has no foreign keys, so archives are independent of the teams table.
                db.execSQL("CREATE TABLE IF NOT EXISTS team_archives (id TEXT NOT NULL, original BLOB NOT NULL, PRIMARY KEY(id))")
            }
        }
    }
}
