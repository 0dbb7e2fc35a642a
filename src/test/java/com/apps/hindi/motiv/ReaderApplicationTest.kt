/*
 * Exercises the application's store catalog built from a store JSON object and the shelf of saved
 * books in the StoreShelfBooks preference. Also covers store search and the lookup of the current
 * book by id. Every test starts from the same three-record shelf, set in shelf.
 */
package com.apps.hindi.motiv

import com.apps.hindi.motiv.data.AppData
import com.apps.hindi.motiv.data.BookData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The catalog and shelf rules that the home screen, store search and downloads rest on. */
@RunWith(RobolectricTestRunner::class)
class ReaderApplicationTest {
    /**
     * Builds one catalog book; tags are raw JSON, so callers pass quoted strings.
     */
    private fun book(id: Int, title: String, tags: String = "", comment: String = "") =
        """{"id":$id,"title":"$title","desc":"desc $id","size":1,"published":"2020","price":"Free","author":"A",
           "tags":[$tags],"comments":["$comment"]}"""

    /**
     * Category Songs lists id 99, which matches no book and is left out of its page data.
     */
    private val store = JSONObject(
        """{"version":3,
            "Books":[${book(1, "River Song", "\"water\"")},${book(2, "Hill Song", comment = "a calm read")},${book(3, "Sea")}],
            "Categories":[{"name":"Songs","desc":"","book_ids":[1,2,99]},{"name":"All","desc":"","book_ids":[3,2]}],
            "Promotions":[{"title":"Game","desc":"play","app_id":"com.example.game","img":"g.png"}]}"""
    )

    @Before
    fun shelf() {
        // Shelf records are "~"-separated with the book id first and are joined by "~~"; the
        // second record's id "x" is not a number.
        prefs().edit().putString("StoreShelfBooks", "3~1~1~0~0~2~0~false~~x~1~1~0~0~2~0~false~~1~2~1~0~0~2~0~false").commit()
    }

    private fun titles(index: Int) = app().storeData.categories[index].pageData.map { it.title }

    @Test
    fun storeLoadsShelfFirstThenCategoriesThenOurGames() {
        app().loadStoreJSON(store)
        // The shelf category comes first, then the JSON categories in order, then the promotions
        // as the last category.
        assertEquals(listOf("आपकी लाइब्रेरी", "Songs", "All", "Our Games"), app().storeData.categories.map { it.title })
        // Shelf books follow the record order, 3 then 1, not the catalog order.
        assertEquals(listOf("Sea", "River Song"), titles(0))
        assertEquals(listOf("River Song", "Hill Song"), titles(1))
        assertEquals("com.example.game", (app().storeData.categories[3].pageData[0] as AppData).appId)
    }

    @Test
    fun shelfIdsSkipRecordsWithoutANumber() {
        assertEquals(listOf(3, 1), app().getShelfBookIds().toList())
    }

    @Test
    fun searchMatchesTitleTagAndCommentOncePerBook() {
        app().loadStoreJSON(store)
        // Matching ignores case and covers title, tags and comments; book 2 sits in two categories
        // but is returned once.
        assertEquals(listOf(1, 2), app().searchStore("song").map { it.id })
        assertEquals(listOf(1), app().searchStore("WATER").map { it.id })
        assertEquals(listOf(2), app().searchStore("calm").map { it.id })
        assertEquals(listOf<Int>(), app().searchStore("desert").map { it.id })
    }

    @Test
    fun downloadedBookJoinsShelfRecordAndShelfCategory() {
        app().loadStoreJSON(store)
        app().bookData = app().storeData.categories[1].pageData[1] as BookData
        // With an empty shelf, each updateShelf call appends a record of the book id and default
        // reading fields, joined by "~~".
        prefs().edit().putString("StoreShelfBooks", "").commit()
        val preview = Robolectric.buildActivity(BookPreviewActivity::class.java).setup().get()
        preview.updateShelf(app().bookData!!)
        preview.updateShelf(BookData(id = 3))
        assertEquals("2~1~1~0~0~2~0~false~~3~1~1~0~0~2~0~false", prefs().getString("StoreShelfBooks", ""))

        app().bookDownloaded(2)
        // bookDownloaded adds book 2 to the end of the shelf category.
        assertEquals(listOf("Sea", "River Song", "Hill Song"), titles(0))
    }

    @Test
    fun setBookDataTakesTheLastCategoryHoldingTheBookOrKeepsTheOldOne() {
        app().loadStoreJSON(store)
        // Book 2 is in both Songs and All, and the object from the later category, All, is taken.
        app().setBookData(2)
        assertEquals(app().storeData.categories[2].pageData[1], app().bookData)
        // An unknown id leaves the current book unchanged, and when there is none it stays null.
        app().setBookData(42)
        assertEquals(2, app().bookData!!.id)
        app().bookData = null
        app().setBookData(42)
        assertNull(app().bookData)
    }
}
