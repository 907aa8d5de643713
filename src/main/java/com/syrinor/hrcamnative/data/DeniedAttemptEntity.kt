/*
 * Room entity recording the time and optional photo path of each denied attempt, with ids
 * generated by Room.
 */
package com.syrinor.hrcamnative.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "denied_attempts")
data class DeniedAttemptEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestampMs: Long,
    val photoPath: String? = null
)
