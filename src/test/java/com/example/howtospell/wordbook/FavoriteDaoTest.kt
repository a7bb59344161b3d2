/*
 * Tests the favorites DAO on an in-memory Room AppDb that allows main-thread queries, so each test
 * starts empty, calls the DAO directly and closes the database afterwards.
 */
package com.example.howtospell.wordbook

import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoriteDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDb::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.favDao()

    @After fun close() = db.close()

    @Test fun listsByTypeNewestFirstAndFromBoundIsInclusive() {
        dao.insert(FavoriteWord(dictType = "EN", key = "apple", enRaw = "apple", zh = "苹果", createdAt = 100))
        dao.insert(FavoriteWord(dictType = "EN", key = "pear", enRaw = "pear", zh = "梨", createdAt = 200))
        dao.insert(FavoriteWord(dictType = "JA", key = "ringo", enRaw = "りんご", zh = "苹果", createdAt = 300))
        // Ordered by createdAt descending (200 before 100), and the JA row is left out.
        assertEquals(listOf("pear", "apple"), dao.listByType("EN").map { it.key })
        // The bound is inclusive: createdAt 200 is kept, while 100 falls below it.
        assertEquals(listOf("pear"), dao.listByTypeFrom("EN", 200).map { it.key })
    }

    @Test fun sameTypeAndKeyIsOneRow() {
        dao.insert(FavoriteWord(dictType = "EN", key = "apple", enRaw = "apple", zh = "苹果", createdAt = 100))
        // Room returns -1 when an insert with IGNORE is skipped, so a second row with the same
        // dictType and key is rejected despite different enRaw and zh.
        assertEquals(-1L, dao.insertIgnore(FavoriteWord(dictType = "EN", key = "apple", enRaw = "Apple", zh = "", createdAt = 5)))
        assertEquals(1, dao.exists("apple", "EN"))
        // deleteByKey returns the number of rows removed, here the single one, after which no EN
        // row exists.
        assertEquals(1, dao.deleteByKey("apple", "EN"))
        assertEquals(0, dao.existsAnyByType("EN"))
    }
}
