/*
 * Implements LocalDatabase for Room: it creates the full version 5 schema in a new file, verifies
 * on open that an existing file matches the entities, and wires up change tracking, clearing and
 * the DAO. Room drives the open delegate in order: `createAllTables` for a fresh file, or
 * `onPreMigrate`, then the migrations, then `onPostMigrate` for an older one. It then calls
 * `onValidateSchema`, and `onOpen` on every open. The list of eight tables is repeated in create,
 * drop, validate, tracker and clear, so any change to an entity has to be mirrored in each of
 * these places and in a migration.
 */
package cc.soldera.scorekeeper

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "ArrayInDataClass", "RedundantVisibilityModifier",
	"REDUNDANT_PROJECTION", "RemoveRedundantBackticks", "LocalVariableName")
public class LocalDatabase_Impl : LocalDatabase() {
	/**
	 * Created on the first `dao()` call and shared afterwards. Kotlin's default `lazy` is
	 * synchronized, so concurrent first calls get the same instance.
	 */
	private val _localDao: Lazy<LocalDao> = lazy {
		LocalDao_Impl(this)
	}

	protected override fun createOpenDelegate(): RoomOpenDelegate {
		// The 5 must equal the @Database version. The first hash is the value written to
		// room_master_table in `createAllTables`, which Room compares against on later opens to
		// detect a schema that does not match this class.
		val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
				"333694f45861bcc59bb6e91a20b2a84a", "0e11e0c7d804825421f5f8e6a9f1a0d8") {
			// Runs only when the file has no schema yet. It builds every table in its version 5
			// form directly instead of replaying migrations, so each statement must describe the
			// same shape a migrated file ends up with.
			public override fun createAllTables(connection: SQLiteConnection) {
				SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `teams` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `payload` TEXT NOT NULL, `isOpponent` INTEGER NOT NULL, PRIMARY KEY(`id`))")
				// The `payloadVersion DEFAULT 1` here matches `MIGRATION_1_2`, so new and upgraded
				// files look the same to the schema check.
				SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `games` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, `revision` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `payloadVersion` INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(`id`))")
				// Operations refer to their game with RESTRICT, so a game with logged operations
				// cannot be deleted while foreign keys are enforced.
				SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `operations` (`id` TEXT NOT NULL, `gameID` TEXT NOT NULL, `action` TEXT NOT NULL, `baseRevision` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`gameID`) REFERENCES `games`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
				// SQLite does not index a foreign key's child column automatically. This index
				// serves lookups by gameID and the parent-side checks when a game row changes.
				SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_operations_gameID` ON `operations` (`gameID`)")
				SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `correction_drafts` (`gameID` TEXT NOT NULL, `payload` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`gameID`), FOREIGN KEY(`gameID`) REFERENCES `games`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
				SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `apple_backups` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `gameCount` INTEGER NOT NULL, `original` BLOB NOT NULL, `current` BLOB NOT NULL, PRIMARY KEY(`id`))")
				SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `apple_game_sources` (`gameID` TEXT NOT NULL, `backupID` TEXT NOT NULL, PRIMARY KEY(`gameID`), FOREIGN KEY(`gameID`) REFERENCES `games`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`backupID`) REFERENCES `apple_backups`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
				SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_apple_game_sources_backupID` ON `apple_game_sources` (`backupID`)")
				SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `apple_original_operations` (`id` TEXT NOT NULL, `gameID` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`gameID`) REFERENCES `games`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
				SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_apple_original_operations_gameID` ON `apple_original_operations` (`gameID`)")
				SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `team_archives` (`id` TEXT NOT NULL, `original` BLOB NOT NULL, PRIMARY KEY(`id`))")
				// Room keeps its bookkeeping row at id 42. INSERT OR REPLACE overwrites any
				// earlier hash, so the file always records this schema's identity.
				SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
				SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '333694f45861bcc59bb6e91a20b2a84a')")
			}

			// Removes every entity table but leaves room_master_table, so the file can be rebuilt
			// afterwards by `createAllTables`.
			public override fun dropAllTables(connection: SQLiteConnection) {
				SQLite.execSQL(connection, "DROP TABLE IF EXISTS `teams`")
				SQLite.execSQL(connection, "DROP TABLE IF EXISTS `games`")
				SQLite.execSQL(connection, "DROP TABLE IF EXISTS `operations`")
				SQLite.execSQL(connection, "DROP TABLE IF EXISTS `correction_drafts`")
				SQLite.execSQL(connection, "DROP TABLE IF EXISTS `apple_backups`")
				SQLite.execSQL(connection, "DROP TABLE IF EXISTS `apple_game_sources`")
				SQLite.execSQL(connection, "DROP TABLE IF EXISTS `apple_original_operations`")
				SQLite.execSQL(connection, "DROP TABLE IF EXISTS `team_archives`")
			}

			// Nothing beyond table creation is needed for a new file.
			public override fun onCreate(connection: SQLiteConnection) {
			}

			public override fun onOpen(connection: SQLiteConnection) {
				SQLite.execSQL(connection, "PRAGMA foreign_keys = ON")
				internalInitInvalidationTracker(connection)
			}

			// Clears full-text-search sync triggers before migrations run. No full-text tables are
			// declared in this schema.
			public override fun onPreMigrate(connection: SQLiteConnection) {
				DBUtil.dropFtsSyncTriggers(connection)
			}

			// No work is needed after migrations; the schema check that follows verifies their
			// result.
			public override fun onPostMigrate(connection: SQLiteConnection) {
			}

			// For each table in turn, this builds the expected TableInfo from the entity
			// definition, reads the actual one from the file with `TableInfo.read`, and compares
			// the two. It returns failure at the first mismatch with a message showing both
			// shapes, and reports success only after all eight tables pass.
			public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
				val _columnsTeams: MutableMap<String, TableInfo.Column> = LinkedHashMap()
				// The Column arguments are name, SQL type, not-null, primary-key position, default
				// and origin. Position 1 means the first (and here only) key column, and 0 means
				// the column is not part of the key.
				_columnsTeams.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
						TableInfo.CREATED_FROM_ENTITY))
				_columnsTeams.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
						TableInfo.CREATED_FROM_ENTITY))
				_columnsTeams.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
						TableInfo.CREATED_FROM_ENTITY))
				_columnsTeams.put("isOpponent", TableInfo.Column("isOpponent", "INTEGER", true, 0,
						null, TableInfo.CREATED_FROM_ENTITY))
				val _foreignKeysTeams: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesTeams: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoTeams: TableInfo = TableInfo("teams", _columnsTeams, _foreignKeysTeams,
						_indicesTeams)
				val _existingTeams: TableInfo = TableInfo.read(connection, "teams")
				// Equality covers columns, foreign keys and indices. A migration that, for
				// example, adds a column in a nullable form fails here and opening the database
				// stops.
				if (!_infoTeams.equals(_existingTeams)) {
					return RoomOpenDelegate.ValidationResult(false, """
	            |teams(cc.soldera.scorekeeper.TeamEntity).
	            | Expected:
	            |""".trimMargin() + _infoTeams + """
	            |
	            | Found:
	            |""".trimMargin() + _existingTeams)
				}
				val _columnsGames: MutableMap<String, TableInfo.Column> = LinkedHashMap()
				_columnsGames.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
						TableInfo.CREATED_FROM_ENTITY))
				_columnsGames.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
						TableInfo.CREATED_FROM_ENTITY))
				_columnsGames.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null,
						TableInfo.CREATED_FROM_ENTITY))
				_columnsGames.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
						null, TableInfo.CREATED_FROM_ENTITY))
				// The expected default "1" is compared with the default read from the file, which
				// is why both the create statement and `MIGRATION_1_2` declare `DEFAULT 1`.
				_columnsGames.put("payloadVersion", TableInfo.Column("payloadVersion", "INTEGER",
						true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
				val _foreignKeysGames: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesGames: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoGames: TableInfo = TableInfo("games", _columnsGames, _foreignKeysGames,
						_indicesGames)
				val _existingGames: TableInfo = TableInfo.read(connection, "games")
				if (!_infoGames.equals(_existingGames)) {
					return RoomOpenDelegate.ValidationResult(false, """
	            |games(cc.soldera.scorekeeper.GameEntity).
	            | Expected:
	            |""".trimMargin() + _infoGames + """
	            |
	            | Found:
	            |""".trimMargin() + _existingGames)
				}
				val _columnsOperations: MutableMap<String, TableInfo.Column> = LinkedHashMap()
				_columnsOperations.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
						TableInfo.CREATED_FROM_ENTITY))
				_columnsOperations.put("gameID", TableInfo.Column("gameID", "TEXT", true, 0, null,
						TableInfo.CREATED_FROM_ENTITY))
				_columnsOperations.put("action", TableInfo.Column("action", "TEXT", true, 0, null,
						TableInfo.CREATED_FROM_ENTITY))
				_columnsOperations.put("baseRevision", TableInfo.Column("baseRevision", "INTEGER",
						true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsOperations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
						null, TableInfo.CREATED_FROM_ENTITY))
				val _foreignKeysOperations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				// The ForeignKey arguments are the referenced table, the ON DELETE action, the ON
				// UPDATE action, the local columns and the referenced columns. They must read
				// RESTRICT and NO ACTION as in the DDL.
				_foreignKeysOperations.add(TableInfo.ForeignKey("games", "RESTRICT", "NO ACTION",
						listOf("gameID"), listOf("id")))
				val _indicesOperations: MutableSet<TableInfo.Index> = mutableSetOf()
				// The Index arguments are name, unique (false here), columns and sort orders. Both
				// the name and the column must match the CREATE INDEX statement.
				_indicesOperations.add(TableInfo.Index("index_operations_gameID", false,
						listOf("gameID"), listOf("ASC")))
				val _infoOperations: TableInfo = TableInfo("operations", _columnsOperations,
						_foreignKeysOperations, _indicesOperations)
				val _existingOperations: TableInfo = TableInfo.read(connection, "operations")
				if (!_infoOperations.equals(_existingOperations)) {
					return RoomOpenDelegate.ValidationResult(false, """
	            |operations(cc.soldera.scorekeeper.OperationEntity).
	            | Expected:
	            |""".trimMargin() + _infoOperations + """
	            |
	            | Found:
	            |""".trimMargin() + _existingOperations)
				}
				// Because gameID is the only key column (position 1), the expected shape enforces
				// one draft row per game.
				val _columnsCorrectionDrafts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
				_columnsCorrectionDrafts.put("gameID", TableInfo.Column("gameID", "TEXT", true, 1,
						null, TableInfo.CREATED_FROM_ENTITY))
				_columnsCorrectionDrafts.put("payload", TableInfo.Column("payload", "TEXT", true, 0,
						null, TableInfo.CREATED_FROM_ENTITY))
				_columnsCorrectionDrafts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER",
						true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				val _foreignKeysCorrectionDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				_foreignKeysCorrectionDrafts.add(TableInfo.ForeignKey("games", "RESTRICT",
						"NO ACTION", listOf("gameID"), listOf("id")))
				val _indicesCorrectionDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoCorrectionDrafts: TableInfo = TableInfo("correction_drafts",
						_columnsCorrectionDrafts, _foreignKeysCorrectionDrafts,
						_indicesCorrectionDrafts)
				val _existingCorrectionDrafts: TableInfo = TableInfo.read(connection,
						"correction_drafts")
				if (!_infoCorrectionDrafts.equals(_existingCorrectionDrafts)) {
					return RoomOpenDelegate.ValidationResult(false, """
	            |correction_drafts(cc.soldera.scorekeeper.CorrectionDraftEntity).
	            | Expected:
	            |""".trimMargin() + _infoCorrectionDrafts + """
	            |
	            | Found:
	            |""".trimMargin() + _existingCorrectionDrafts)
				}
				// The original and current columns are expected as NOT NULL BLOBs, so a backup row
				// always carries both versions.
				val _columnsAppleBackups: MutableMap<String, TableInfo.Column> = LinkedHashMap()
				_columnsAppleBackups.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
						TableInfo.CREATED_FROM_ENTITY))
				_columnsAppleBackups.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
						TableInfo.CREATED_FROM_ENTITY))
				_columnsAppleBackups.put("gameCount", TableInfo.Column("gameCount", "INTEGER", true,
						0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsAppleBackups.put("original", TableInfo.Column("original", "BLOB", true, 0,
						null, TableInfo.CREATED_FROM_ENTITY))
				_columnsAppleBackups.put("current", TableInfo.Column("current", "BLOB", true, 0,
						null, TableInfo.CREATED_FROM_ENTITY))
				val _foreignKeysAppleBackups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesAppleBackups: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoAppleBackups: TableInfo = TableInfo("apple_backups", _columnsAppleBackups,
						_foreignKeysAppleBackups, _indicesAppleBackups)
				val _existingAppleBackups: TableInfo = TableInfo.read(connection, "apple_backups")
				if (!_infoAppleBackups.equals(_existingAppleBackups)) {
					return RoomOpenDelegate.ValidationResult(false, """
	            |apple_backups(cc.soldera.scorekeeper.AppleBackupEntity).
	            | Expected:
	            |""".trimMargin() + _infoAppleBackups + """
	            |
	            | Found:
	            |""".trimMargin() + _existingAppleBackups)
				}
				// This table is the only one with two foreign keys, and both must be present with
				// RESTRICT for the check to pass.
				val _columnsAppleGameSources: MutableMap<String, TableInfo.Column> = LinkedHashMap()
				_columnsAppleGameSources.put("gameID", TableInfo.Column("gameID", "TEXT", true, 1,
						null, TableInfo.CREATED_FROM_ENTITY))
				_columnsAppleGameSources.put("backupID", TableInfo.Column("backupID", "TEXT", true,
						0, null, TableInfo.CREATED_FROM_ENTITY))
				val _foreignKeysAppleGameSources: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				_foreignKeysAppleGameSources.add(TableInfo.ForeignKey("games", "RESTRICT",
						"NO ACTION", listOf("gameID"), listOf("id")))
				_foreignKeysAppleGameSources.add(TableInfo.ForeignKey("apple_backups", "RESTRICT",
						"NO ACTION", listOf("backupID"), listOf("id")))
				val _indicesAppleGameSources: MutableSet<TableInfo.Index> = mutableSetOf()
				// Only backupID is indexed here, since gameID is already the primary key.
				_indicesAppleGameSources.add(TableInfo.Index("index_apple_game_sources_backupID",
						false, listOf("backupID"), listOf("ASC")))
				val _infoAppleGameSources: TableInfo = TableInfo("apple_game_sources",
						_columnsAppleGameSources, _foreignKeysAppleGameSources,
						_indicesAppleGameSources)
				val _existingAppleGameSources: TableInfo = TableInfo.read(connection,
						"apple_game_sources")
				if (!_infoAppleGameSources.equals(_existingAppleGameSources)) {
					return RoomOpenDelegate.ValidationResult(false, """
	            |apple_game_sources(cc.soldera.scorekeeper.AppleGameSourceEntity).
	            | Expected:
	            |""".trimMargin() + _infoAppleGameSources + """
	            |
	            | Found:
	            |""".trimMargin() + _existingAppleGameSources)
				}
				// The expected shape matches `MIGRATION_3_4`, including its gameID index.
				val _columnsAppleOriginalOperations: MutableMap<String, TableInfo.Column> =
						LinkedHashMap()
				_columnsAppleOriginalOperations.put("id", TableInfo.Column("id", "TEXT", true, 1,
						null, TableInfo.CREATED_FROM_ENTITY))
				_columnsAppleOriginalOperations.put("gameID", TableInfo.Column("gameID", "TEXT",
						true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				val _foreignKeysAppleOriginalOperations: MutableSet<TableInfo.ForeignKey> =
						mutableSetOf()
				_foreignKeysAppleOriginalOperations.add(TableInfo.ForeignKey("games", "RESTRICT",
						"NO ACTION", listOf("gameID"), listOf("id")))
				val _indicesAppleOriginalOperations: MutableSet<TableInfo.Index> = mutableSetOf()
				_indicesAppleOriginalOperations.add(
						TableInfo.Index("index_apple_original_operations_gameID", false,
						listOf("gameID"), listOf("ASC")))
				val _infoAppleOriginalOperations: TableInfo = TableInfo("apple_original_operations",
						_columnsAppleOriginalOperations, _foreignKeysAppleOriginalOperations,
						_indicesAppleOriginalOperations)
				val _existingAppleOriginalOperations: TableInfo = TableInfo.read(connection,
						"apple_original_operations")
				if (!_infoAppleOriginalOperations.equals(_existingAppleOriginalOperations)) {
					return RoomOpenDelegate.ValidationResult(false, """
	            |apple_original_operations(cc.soldera.scorekeeper.AppleOriginalOperationEntity).
	            | Expected:
	            |""".trimMargin() + _infoAppleOriginalOperations + """
	            |
	            | Found:
	            |""".trimMargin() + _existingAppleOriginalOperations)
				}
				// This is the last table checked; its shape must match `MIGRATION_4_5`.
				val _columnsTeamArchives: MutableMap<String, TableInfo.Column> = LinkedHashMap()
				_columnsTeamArchives.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
						TableInfo.CREATED_FROM_ENTITY))
				_columnsTeamArchives.put("original", TableInfo.Column("original", "BLOB", true, 0,
						null, TableInfo.CREATED_FROM_ENTITY))
				val _foreignKeysTeamArchives: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesTeamArchives: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoTeamArchives: TableInfo = TableInfo("team_archives", _columnsTeamArchives,
						_foreignKeysTeamArchives, _indicesTeamArchives)
				val _existingTeamArchives: TableInfo = TableInfo.read(connection, "team_archives")
				if (!_infoTeamArchives.equals(_existingTeamArchives)) {
					return RoomOpenDelegate.ValidationResult(false, """
	            |team_archives(cc.soldera.scorekeeper.TeamArchiveEntity).
	            | Expected:
	            |""".trimMargin() + _infoTeamArchives + """
	            |
	            | Found:
	            |""".trimMargin() + _existingTeamArchives)
				}
				// Reached only after all eight tables compare equal.
				return RoomOpenDelegate.ValidationResult(true, null)
			}
		}
		return _openDelegate
	}

	/**
	 * No shadow or view tables exist, so both maps stay empty. Writes to any of the eight named
	 * tables notify observers of queries on those tables.
	 */
	protected override fun createInvalidationTracker(): InvalidationTracker {
		val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
		val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
		return InvalidationTracker(this, _shadowTablesMap, _viewTables, "teams", "games",
				"operations", "correction_drafts", "apple_backups", "apple_game_sources",
				"apple_original_operations", "team_archives")
	}

	/**
	 * Passing true tells Room that foreign keys exist, so it defers their checks until the end of
	 * the clear. That is why games can be deleted here before apple_original_operations, which
	 * still refers to it.
	 */
	public override fun clearAllTables() {
		super.performClear(true, "teams", "operations", "correction_drafts", "apple_game_sources",
				"games", "apple_backups", "apple_original_operations", "team_archives")
	}

	/**
	 * Registers the converters LocalDao_Impl reports, so Room can check that any required
	 * converter instances were supplied when the database was built.
	 */
	protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
		val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
		_typeConvertersMap.put(LocalDao::class, LocalDao_Impl.getRequiredConverters())
		return _typeConvertersMap
	}

	/**
	 * The set is empty because no automatic migrations are declared.
	 */
	public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
		val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
		return _autoMigrationSpecsSet
	}

	/**
	 * The list is empty, so every upgrade comes from the migrations registered in
	 * `LocalDatabase.open`.
	 */
	public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
			AutoMigrationSpec>): List<Migration> {
		val _autoMigrations: MutableList<Migration> = mutableListOf()
		return _autoMigrations
	}

	/**
	 * Always returns the one lazily created DAO for this database object.
	 */
	public override fun dao(): LocalDao = _localDao.value
}

// SQLite and DBUtil are the JVM names of Kotlin file facades that Kotlin code cannot name; these forward
// the calls above to the functions behind them.
private object SQLite { fun execSQL(connection: SQLiteConnection, sql: String): Unit = connection.execSQL(sql) }

private object DBUtil { fun dropFtsSyncTriggers(connection: SQLiteConnection): Unit = androidx.room.util.dropFtsSyncTriggers(connection) }
