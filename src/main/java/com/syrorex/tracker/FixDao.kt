/*
 * Operations on the fixes table ordered by id. add inserts a row, oldest reads the lowest ids
 * first, clearUpTo deletes every row at or below an id, and trimTo keeps only the newest rows.
 */
package com.syrorex.tracker

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface FixDao {
    @Insert
    suspend fun add(fix: Fix)

    @Query("SELECT COUNT(*) FROM fixes")
    suspend fun pending(): Int

    @Query("SELECT * FROM fixes ORDER BY id ASC LIMIT :limit")
    suspend fun oldest(limit: Int): List<Fix>

    @Query("DELETE FROM fixes WHERE id <= :maxId")
    suspend fun clearUpTo(maxId: Long)

    // Keeps only the newest :keep rows, dropping the oldest.
    @Query("DELETE FROM fixes WHERE id NOT IN (SELECT id FROM fixes ORDER BY id DESC LIMIT :keep)")
    suspend fun trimTo(keep: Int)
}
