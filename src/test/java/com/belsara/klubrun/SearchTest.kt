/*
 * Exercises search as reached from the home screen: typing a word opens a results screen that
 * lists matching activities, and each word searched is kept in a history list shown as chips. The
 * history manager is a process-wide instance, so it is reset before each test. Helpers open search
 * from home, run a search and read the first text of each laid-out row. Tests check matching
 * across cities, history order and clearing, and result paging with refresh and a new word.
 */
package com.belsara.klubrun

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.belsara.klubrun.activity.ActiveDetailActivity
import com.belsara.klubrun.activity.MainActivity
import com.belsara.klubrun.activity.SearchActivity
import com.belsara.klubrun.activity.SearchResultActivity
import com.belsara.klubrun.manager.SearchRecordManager
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J15 search with history; J16 search results. */
class SearchTest : AppTest() {

    /** The history manager lives as long as the process; each test starts a fresh one. */
    @Before
    fun freshHistory() {
        // Without this reset, words searched in an earlier test would still show as chips.
        SearchRecordManager.instance = null
    }

    private fun searchFromHome(): SearchActivity {
        val main = start<MainActivity>()
        waitFor("home") { main.homeFragment.view != null }
        click(main.homeFragment.requireView().findViewById(R.id.textSearch))
        return next(main, SearchActivity::class.java)
    }

    private fun names(rv: RecyclerView): List<String> {
        // Waits until every adapter item has a view, so the names read are the whole list.
        waitFor("laid out") { rv.childCount == rv.adapter!!.itemCount }
        return (0 until rv.childCount).map { texts(rv.getChildAt(it))[0] }
    }

    private fun search(s: SearchActivity, word: String): SearchResultActivity {
        s.findViewById<EditText>(R.id.editSearch).setText(word)
        click(s.findViewById(R.id.textSearch))
        return next(s, SearchResultActivity::class.java)
    }

    /**
     * Two of the three activities contain the word, one in each city, and both are found; the word
     * is added to the history, and tapping a result opens its detail with the activity's id passed
     * as a string.
     */
    @Test
    fun searchFromHomeShowsMatchingActivitiesAndRecordsTheWord() {
        state.addActivity("330100", "西湖夜跑")
        state.addActivity("310100", "外滩夜跑")
        state.addActivity("330100", "钱塘晨跑")
        signIn()
        val s = searchFromHome()
        val result = search(s, "夜跑")
        assertEquals("夜跑", result.findViewById<EditText>(R.id.editSearch).text.toString())
        val rv = result.findViewById<RecyclerView>(R.id.recycler)
        waitFor("results") { rv.adapter!!.itemCount == 2 }
        assertEquals(setOf("西湖夜跑", "外滩夜跑"), names(rv).toSet())
        assertEquals(listOf("夜跑"), names(s.findViewById(R.id.recycler)))
        click(rv.getChildAt(0))
        val detail = shadowOf(result).nextStartedActivity
        assertEquals(ActiveDetailActivity::class.java.name, detail.component?.className)
        assertEquals(state.activities.first { it["name"] == names(rv)[0] }["id"].toString(), detail.getStringExtra("id"))
    }

    @Test
    fun historyChipsOpenTheirWordAndClear() {
        signIn()
        val s = searchFromHome()
        // Searching "夜跑" a second time adds no duplicate: it moves to the front, giving ["夜跑",
        // "马拉松"].
        for (w in listOf("夜跑", "马拉松", "夜跑")) search(s, w)
        val chips = s.findViewById<RecyclerView>(R.id.recycler)
        waitFor("history") { names(chips) == listOf("夜跑", "马拉松") }
        click(chips.getChildAt(1))
        assertEquals("马拉松", next(s, SearchResultActivity::class.java).findViewById<EditText>(R.id.editSearch).text.toString())
        // Tapping a chip searches its word and moves that word to the front.
        waitFor("moved to front") { names(chips) == listOf("马拉松", "夜跑") }
        click(s.findViewById(R.id.textClear))
        waitFor("cleared") { chips.adapter!!.itemCount == 0 }
    }

    /**
     * Twelve matches page as 10, then 12 after load more, then 10 again after refresh. A new word
     * entered through the keyboard's search action finds the one other activity, and a word that
     * matches nothing empties the list.
     */
    @Test
    fun resultsPageRefreshAndANewWord() {
        for (i in 1..12) state.addActivity("330100", "夜跑第${i}站")
        state.addActivity("330100", "钱塘晨跑")
        signIn()
        val result = search(searchFromHome(), "夜跑")
        val rv = result.findViewById<RecyclerView>(R.id.recycler)
        val refresh = result.findViewById<SmartRefreshLayout>(R.id.refresh)
        waitFor("page 1") { rv.adapter!!.itemCount == 10 }
        loadMoreAfterAFailure(refresh)
        waitFor("page 2") { rv.adapter!!.itemCount == 12 && !refresh.isLoading }
        refresh.autoRefresh()
        waitFor("refreshed") { rv.adapter!!.itemCount == 10 && !refresh.isRefreshing }
        val edit = result.findViewById<EditText>(R.id.editSearch)
        edit.setText("晨跑")
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("new word") { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf("钱塘晨跑"), names(rv))
        edit.setText("没有的活动")
        click(result.findViewById(R.id.textSearch))
        waitFor("nothing found") { rv.adapter!!.itemCount == 0 }
    }
}
