/*
 * Defines the Room database over four entity tables and hands out one shared instance per process.
 * Callers obtain it through get, which builds it on first use with a chain of migrations. Each
 * migration moves the schema up one version, from 1 to 8. Callers then reach the tables only
 * through the four DAO accessors. An upgrade from an older version runs every step in between in
 * order, so each migration may assume the schema left by the one before it.
 */
package com.syrinor.hrcamnative.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must equal the target of the last registered migration; no destructive fallback is
 * configured, so raising it without a matching Migration makes Room fail when it opens an older
 * file.
 */
@Database(
    entities = [EmployeeEntity::class, AttendanceLogEntity::class, UsedQrNonceEntity::class, CandidatePhotoSubmissionEntity::class],
    version = 8,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun employeeDao(): EmployeeDao

    abstract fun attendanceDao(): AttendanceDao

    abstract fun usedQrNonceDao(): UsedQrNonceDao

    abstract fun candidatePhotoSubmissionDao(): CandidatePhotoSubmissionDao

    companion object {
        /**
         * Volatile so that a thread which skips the synchronized block in get still sees an
         * instance fully published by another thread.
         */
        @Volatile private var instance: AppDatabase? = null

        // Schema history: version 2 adds EmployeeEntity.remotePhoto.
        private val MIGRATION_1_2 =
            object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Rows already present get NULL in the new nullable column.
                    db.execSQL("ALTER TABLE employees ADD COLUMN remotePhoto TEXT")
                }
            }

        private val MIGRATION_2_3 =
            object : Migration(2, 3) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // SQLite rejects adding a NOT NULL column without a default, so existing
                    // employees start at policy version 0.
                    db.execSQL("ALTER TABLE employees ADD COLUMN embeddingPolicyVersion INTEGER NOT NULL DEFAULT 0")
                }
            }

        // Single-use QR nonce store table. Additive only —
        // existing attendance/employee tables are untouched.
        private val MIGRATION_3_4 =
            object : Migration(3, 4) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS used_qr_nonces (" +
                            "nonce_hash TEXT NOT NULL PRIMARY KEY, " +
                            "expires_at_ms INTEGER NOT NULL)",
                    )
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_used_qr_nonces_expiresAtMs ON used_qr_nonces(expires_at_ms)")
                }
            }

        // Persists embedding-failure state on employees.
        private val MIGRATION_4_5 =
            object : Migration(4, 5) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    db.execSQL("ALTER TABLE employees ADD COLUMN embeddingFailureCount INTEGER NOT NULL DEFAULT 0")
                    db.execSQL("ALTER TABLE employees ADD COLUMN embeddingFailureReason TEXT")
                }
            }

        // Adds the candidate photo submission table, one row per employee.
        internal val MIGRATION_5_6: Migration =
            object : Migration(5, 6) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS candidate_photo_submissions (" +
                            "submissionId TEXT NOT NULL PRIMARY KEY, " +
                            "employeeId TEXT NOT NULL, " +
                            "siteId INTEGER NOT NULL, " +
                            "localPhotoPath TEXT NOT NULL, " +
                            "capturedAtMs INTEGER NOT NULL, " +
                            "attemptCount INTEGER NOT NULL, " +
                            "state TEXT NOT NULL, " +
                            "failureCode TEXT)",
                    )
                    db.execSQL(
                        "CREATE UNIQUE INDEX IF NOT EXISTS index_candidate_photo_submissions_employeeId " +
                            "ON candidate_photo_submissions (employeeId)",
                    )
                    // The nonce expiry index from the 3-to-4 step is created again here; IF NOT
                    // EXISTS makes this a no-op when it is already present.
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_used_qr_nonces_expiresAtMs ON used_qr_nonces (expires_at_ms)")
                }
            }

        // Drops and recreates the candidate photo submission table with its unique index.
        internal val MIGRATION_6_7: Migration =
            object : Migration(6, 7) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Dropping first discards any submission rows written under version 6, so an
                    // upgraded device starts with an empty submission table.
                    db.execSQL("DROP TABLE IF EXISTS candidate_photo_submissions")
                    db.execSQL(
                        "CREATE TABLE candidate_photo_submissions (" +
                            "submissionId TEXT NOT NULL PRIMARY KEY, " +
                            "employeeId TEXT NOT NULL, " +
                            "siteId INTEGER NOT NULL, " +
                            "localPhotoPath TEXT NOT NULL, " +
                            "capturedAtMs INTEGER NOT NULL, " +
                            "attemptCount INTEGER NOT NULL, " +
                            "state TEXT NOT NULL, " +
                            "failureCode TEXT)",
                    )
                    // IF NOT EXISTS is not needed because the table was just recreated without
                    // indexes; the unique index allows at most one submission row per employeeId.
                    db.execSQL(
                        "CREATE UNIQUE INDEX index_candidate_photo_submissions_employeeId " +
                            "ON candidate_photo_submissions(employeeId)",
                    )
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_used_qr_nonces_expiresAtMs ON used_qr_nonces(expires_at_ms)")
                }
            }

        internal val MIGRATION_7_8: Migration =
            object : Migration(7, 8) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Each column is checked before it is added, so this step still succeeds on a
                    // file that already has some of these columns, where a plain ALTER would fail
                    // on a duplicate name.
                    addEmployeeColumnIfMissing(db, "faceApiDescriptor", "BLOB")
                    addEmployeeColumnIfMissing(db, "faceApiDescriptorSourceVersion", "INTEGER")
                    addEmployeeColumnIfMissing(db, "faceApiDescriptorPolicyVersion", "INTEGER NOT NULL DEFAULT 0")
                    addEmployeeColumnIfMissing(db, "faceApiDescriptorFailedAt", "INTEGER")
                    addEmployeeColumnIfMissing(db, "faceApiDescriptorFailureCount", "INTEGER NOT NULL DEFAULT 0")
                    addEmployeeColumnIfMissing(db, "faceApiDescriptorFailureReason", "TEXT")
                }
            }

        private fun addEmployeeColumnIfMissing(
            db: SupportSQLiteDatabase,
            columnName: String,
            definition: String,
        ) {
            val exists =
                db.query("PRAGMA table_info(employees)").use { cursor ->
                    val nameIndex = cursor.getColumnIndex("name")
                    var found = false
                    while (!found && cursor.moveToNext()) {
                        found = nameIndex >= 0 && cursor.getString(nameIndex) == columnName
                    }
                    found
                }
            if (!exists) {
                // The definition is spliced into the SQL exactly as given, so the NOT NULL
                // definitions passed above carry a DEFAULT that SQLite uses to fill existing rows.
                db.execSQL("ALTER TABLE employees ADD COLUMN $columnName $definition")
            }
        }

        /**
         * Double-checked locking: the unlocked read serves the common case, and the second read
         * inside the lock stops two threads that both saw null from each building a database.
         * Using applicationContext keeps the singleton from holding an Activity.
         */
        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "hrcam.db",
                )
                    .addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                    )
                    .build()
                    .also { instance = it }
            }
    }
}
