/*
 * Row of the fixes table holding one location fix. An id of 0 lets Room generate it, and src
 * through fixq default to null, like rows migrated from version 1.
 */
package com.syrorex.tracker

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "fixes")
data class Fix(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val t: Long,
    val lat: Double,
    val lon: Double,
    val alt: Double?,
    val spd: Float?,
    val brg: Float?,
    val acc: Float?,
    val bat: Int?,
    val src: String? = null,
    val sats: Int? = null,        // satellites in use
    val hdop: Double? = null,     // horizontal dilution of precision
    val fixq: Int? = null,
)
