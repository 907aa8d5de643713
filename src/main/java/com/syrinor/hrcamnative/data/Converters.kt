/*
 * Room type converters that turn float arrays into byte blobs and back, and store AttendanceType
 * values by their enum constant names.
 */
package com.syrinor.hrcamnative.data

import androidx.room.TypeConverter
import com.syrinor.hrcamnative.attendance.AttendanceType
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Converters {
    // Float arrays are stored as little-endian 4-byte floats.
    @TypeConverter
    fun fromFloatArray(value: FloatArray?): ByteArray? {
        if (value == null) return null
        // Each float takes four bytes, so a 128-float array becomes a 512-byte blob; a null array
        // stays null.
        val buffer = ByteBuffer.allocate(value.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (f in value) buffer.putFloat(f)
        return buffer.array()
    }

    @TypeConverter
    fun toFloatArray(bytes: ByteArray?): FloatArray? {
        if (bytes == null) return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Integer division drops any trailing bytes that cannot form a whole float, so 10 bytes
        // give 2 floats.
        val floats = FloatArray(bytes.size / 4)
        for (i in floats.indices) floats[i] = buffer.getFloat()
        return floats
    }

    @TypeConverter
    fun fromType(type: AttendanceType): String = type.name

    @TypeConverter
    fun toType(value: String): AttendanceType = AttendanceType.valueOf(value)
}
