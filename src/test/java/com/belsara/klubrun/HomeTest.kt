/*
 * Robolectric tests of the main screen: tab switching and its icons, the stored splash ad with its
 * countdown and skip, the prompt when a location fix lies in another city, the home banners and
 * lists, the shortcut row and the paged activity lists. Each test sets up server data through
 * state, signs in and starts MainActivity through main(). main() returns only once the home
 * fragment has a view and a banner adapter. Launches are checked by reading the next started
 * intent off the launching activity's Robolectric shadow. Countdowns and banner scrolling are
 * driven by idling the main looper for set durations.
 */
package com.belsara.klubrun

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belsara.klubrun.CityTest.Companion.fix
import com.belsara.klubrun.CityTest.Companion.latestDialogOrNull
import com.belsara.klubrun.CityTest.Companion.locationService
import com.belsara.activity.WebViewActivity
import com.belsara.activity.WebViewInAppActivity
import com.belsara.klubrun.activity.ADActivity
import com.belsara.klubrun.activity.ActiveDetailActivity
import com.belsara.klubrun.activity.CityListActivity
import com.belsara.klubrun.activity.JoinTeamActivity
import com.belsara.klubrun.activity.MainActivity
import com.belsara.klubrun.activity.PushActiveActivity
import com.belsara.klubrun.activity.RankActivity
import com.belsara.klubrun.activity.SignupInfoActivity
import com.belsara.klubrun.activity.data.ActiveListActivity
import com.belsara.klubrun.widget.AutoScrollViewPager
import com.belsara.view.RiceToolbar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J10 main tabs, ad and city-change prompt; J11 splash ad; J12 home; J17 activity lists. */
class HomeTest : AppTest() {

    /**
     * The wait covers both the fragment view and the banner adapter, so callers can query home
     * views and banner counts straight away without hitting a null view or adapter.
     */
    private fun main(): MainActivity = start<MainActivity>().also { m ->
        waitFor("home loaded") { m.homeFragment.view != null && m.homeFragment.bannerViewPager().adapter != null }
    }

    private fun MainActivity.home() = homeFragment.requireView()
    /**
     * An extension on any Fragment; requireView throws IllegalStateException if the fragment has
     * no view yet, so it is only used after main() has waited.
     */
    private fun androidx.fragment.app.Fragment.bannerViewPager() = requireView().findViewById<AutoScrollViewPager>(R.id.bannerViewPager)

    /** Row [i] of a list once it is laid out. */
    private fun row(rv: RecyclerView, i: Int) = rv.let {
        // findViewHolderForAdapterPosition stays null until layout has placed row i, so the wait
        // comes first and makes the !! on the next line hold.
        waitFor("row $i") { it.findViewHolderForAdapterPosition(i) != null }
        it.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * nextStartedActivity removes the intent it returns, so each launch can be read once; a second
     * read after a single launch makes this helper throw.
     */
    private fun started(from: Activity): Intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started")

    /**
     * createdFromResId is the resource id Robolectric recorded for the drawable, which lets icons
     * be compared with R.drawable constants instead of pixels.
     */
    private fun icon(v: ImageView) = shadowOf(v.drawable).createdFromResId

    @Test
    fun tabsSwitchPagesAndIcons() {
        signIn()
        val main = main()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        val home = main.findViewById<ImageView>(R.id.imgHome)
        val community = main.findViewById<ImageView>(R.id.imgCommunity)
        // The home tab starts out selected.
        assertEquals(R.drawable.icon_home_navigation_focus, icon(home))
        // Tapping the community tab must move the pager to page 1 and swap both icons at once.
        click(main.findViewById(R.id.llCommunity))
        assertEquals(1, pager.currentItem)
        assertEquals(R.drawable.icon_community_navigation_focus, icon(community))
        assertEquals(R.drawable.icon_home_navigation, icon(home))
        pager.currentItem = 0   // a swipe ends in the same page change
        // Setting currentItem directly leaves the page-change work queued on the main looper;
        // idling runs it so the icons are updated before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.icon_home_navigation_focus, icon(home))
        assertEquals(R.drawable.icon_community_navigation, icon(community))
    }

    /**
     * The page the ad opens, served by the test backend on the loopback address at Backend.PORT.
     */
    private val adPage = "http://127.0.0.1:${backend.Backend.PORT}/promo"

    /** The server's ad now, fetched by a start of the main screen and kept for the next start. */
    private fun serveAd(seconds: Int): MainActivity {
        // The ad is registered on the server first, so the main start below fetches it.
        state.setAd("http://127.0.0.1:${backend.Backend.PORT}/uploads/ad.png", seconds, adPage)
        // The wait ends once the JSON stored under the MMKV key "AD" holds the given duration; for
        // seconds = 3 it looks for "start_second":3.
        return main().also { waitFor("ad stored") { MMKV.defaultMMKV().decodeString("AD")?.contains("\"start_second\":$seconds") == true } }
    }

    @Test
    fun adFetchedOnOneStartShowsOnTheNextCountsDownAndOpensItsPage() {
        signIn()
        // On the first start the ad is only fetched and stored, so nothing is launched.
        assertNull(shadowOf(serveAd(3)).nextStartedActivity)
        // The second start hands over to ADActivity with the ad stored by the first.
        val ad = next(start<MainActivity>(), ADActivity::class.java)
        val skip = ad.findViewById<TextView>(R.id.textSkip)
        assertEquals("跳过 2s", skip.text.toString())   // the first tick comes a frame after the start: 2984 ms
        click(ad.findViewById(R.id.imgAD))
        val web = started(ad)
        assertEquals(WebViewActivity::class.java.name, web.component?.className)
        assertEquals(adPage, web.getStringExtra("url"))
        // Back is ignored while the countdown runs, so the ad stays open.
        ad.onBackPressed()
        assertFalse(ad.isFinishing)
        // Worked timing for a 3 s ad: the label reads 2s just after the start, 1s after 1500 ms
        // more, and 2000 ms later (about 3.5 s in all) the countdown is past zero and the ad has
        // finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals("跳过 1s", skip.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertTrue(ad.isFinishing)
    }

    @Test
    fun adSkipClosesAtOnceAndAnAdWithoutSecondsIsNotShown() {
        signIn()
        serveAd(5)
        val ad = next(start<MainActivity>(), ADActivity::class.java)
        // The skip label closes the ad at once, without waiting for the 5 s countdown.
        click(ad.findViewById(R.id.textSkip))
        assertTrue(ad.isFinishing)
        assertEquals(ADActivity::class.java.name, started(serveAd(0)).component?.className)   // the 5 s ad still stored
        assertTrue(start<ADActivity>().isFinishing)   // opened as the stored ad turned to one not shown
        // Once the zero-second ad is the one stored, a main start launches nothing at all.
        assertNull(shadowOf(start<MainActivity>()).nextStartedActivity)
    }

    @Test
    fun locationInAnotherCityPromptsAndSwitchesTheUsersCity() {
        signIn(adcode = "330100")
        val main = main()
        // The fix names a district in a city other than the user's signed-in city, which is what
        // brings up the switch prompt.
        fix(locationService(), "310104", "上海市", "上海市", "徐汇区")
        waitFor("prompt") { latestDialogOrNull()?.isShowing == true }
        val dialog = latestDialog()
        assertEquals("当前定位城市为上海市上海市徐汇区，是否立即切换？", dialog.findViewById<TextView>(R.id.riceInfo).text.toString())
        click(dialog.findViewById(R.id.riceOk))
        // The switch stores the city-level code: the fixed district 310104 becomes 310100 on the
        // user.
        waitFor("city switched") { app.user!!.adcode == "310100" }
        // The new code is checked in three places: the server record, the local cached user info
        // below, and app.user above.
        assertEquals("310100", state.user("13800000001")!!["adcode"])
        assertEquals("310100", app.userInfoFromLocal!!.adcode)
        waitFor("city row") { main.home().findViewById<TextView>(R.id.textCity).text == "上海市" }
    }

    @Test
    fun locationInTheUsersCityBringsNoPrompt() {
        signIn(adcode = "330100")
        main()
        fix(locationService(), "330106", "浙江省", "杭州市", "西湖区")
        // A missing prompt cannot be waited for, so the test lets one second of wall-clock time
        // pass for the location check to answer before asserting that no dialog exists.
        val end = System.currentTimeMillis() + 1000
        waitFor("the check answered") { System.currentTimeMillis() > end }
        assertNull(latestDialogOrNull())
    }

    @Test
    fun declinedPromptKeepsTheCity() {
        signIn(adcode = "330100")
        main()
        fix(locationService(), "440305", "广东省", "深圳市", "南山区")
        waitFor("prompt") { latestDialogOrNull()?.isShowing == true }
        // Cancelling leaves both the server record and the in-memory user on the old code.
        click(latestDialog().findViewById(R.id.riceCancel))
        assertEquals("330100", state.user("13800000001")!!["adcode"])
        assertEquals("330100", app.user!!.adcode)
    }

    @Test
    fun homeShowsBannersAndTheTwoListsForTheUsersCity() {
        // Of the three banners, the one with status 0 is left out, so the pager counts 2.
        state.addBanner("春季赛", "")
        state.addBanner("秋季赛", "")
        state.addBanner("下架", "", "status", 0)
        // One activity in the user's city and one elsewhere: the first list must show only the
        // local one, the second list both.
        val local = state.addActivity("330100", "西湖夜跑")
        state.addActivity("310100", "外滩晨跑")
        signIn(adcode = "330100")
        val main = main()
        val v = main.home()
        val banners = v.findViewById<AutoScrollViewPager>(R.id.bannerViewPager)
        assertEquals(2, banners.adapter!!.count)
        val hot = v.findViewById<RecyclerView>(R.id.recyclerActive)
        val all = v.findViewById<RecyclerView>(R.id.recyclerActive2)
        // Both lists fill from network answers, so the counts are waited for rather than read at
        // once.
        waitFor("lists") { hot.adapter!!.itemCount == 1 && all.adapter!!.itemCount == 2 }
        // A row's texts are the activity name followed by its price label.
        assertEquals(listOf("西湖夜跑", "免费"), texts(row(hot, 0)))
        assertEquals(setOf("西湖夜跑", "外滩晨跑"), (0..1).map { texts(row(all, it))[0] }.toSet())
        assertEquals("杭州市", v.findViewById<TextView>(R.id.textCity).text.toString())
        // Idling one AutoScrollViewPager.INTERVAL_MS moves the banner from page 0 to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoScrollViewPager.INTERVAL_MS))
        assertEquals(1, banners.currentItem)
        click(row(hot, 0))
        // The detail launch carries the activity id as a string extra, compared here with the id
        // the server assigned.
        assertEquals(local["id"].toString(), started(main).getStringExtra("id"))
    }

    @Test
    fun shortcutsOpenTheirScreensAndACaptainGetsPublish() {
        signIn()
        var main = main()
        val items = main.home().findViewById<RecyclerView>(R.id.recyclerItem)
        val expect = listOf(SignupInfoActivity::class.java, RankActivity::class.java, JoinTeamActivity::class.java,
            WebViewInAppActivity::class.java)
        // The first four shortcut rows must each start the screen listed at the same index in
        // expect.
        for ((i, screen) in expect.withIndex()) {
            click(row(items, i))
            assertEquals(screen.name, started(main).component?.className)
        }
        assertEquals("请先完善资料", toast())
        // After becoming a captain, the user signs in again so the fresh user record turns the
        // third shortcut into the publish entry.
        state.addCaptain("13800000001", "西湖跑团", "330100")
        signIn()
        main = main()
        val captainItems = main.home().findViewById<RecyclerView>(R.id.recyclerItem)
        assertEquals(listOf("发布活动"), texts(row(captainItems, 2)))
        click(row(captainItems, 2))
        assertEquals(PushActiveActivity::class.java.name, started(main).component?.className)
    }

    @Test
    fun userWithoutACityIsSentToThePickerFirst() {
        state.addActivity("330100", "西湖夜跑")
        // With an empty city code the home start shows a toast and opens CityListActivity, and the
        // first list stays empty even though an activity exists.
        signIn(adcode = "")
        val main = main()
        assertEquals("请先选择您所在的城市", toast())
        assertEquals(CityListActivity::class.java.name, started(main).component?.className)
        assertEquals(0, main.home().findViewById<RecyclerView>(R.id.recyclerActive).adapter!!.itemCount)
    }

    @Test
    fun recommendedAndNationalListsPageRefreshAndOpenDetail() {
        // Eleven activities in the user's city and one elsewhere: the recommended list pages 10
        // and then 11, and the national list pages 10 and then 12.
        for (i in 1..11) state.addActivity("330100", "杭州活动$i")
        state.addActivity("310100", "上海活动")
        signIn(adcode = "330100")
        val main = main()
        click(main.home().findViewById(R.id.textMore))
        val recommended = next(main, ActiveListActivity::class.java)
        assertEquals("推荐活动", recommended.findViewById<RiceToolbar>(R.id.toolbar).title.toString())
        val rv = recommended.findViewById<RecyclerView>(R.id.recycler)
        val refresh = recommended.findViewById<SmartRefreshLayout>(R.id.refresh)
        waitFor("page 1") { rv.adapter!!.itemCount == 10 }
        // Load-more adds page 2, so the count goes from 10 to 11; the refresh after it drops back
        // to page 1, so it returns to 10.
        refresh.autoLoadMore()
        waitFor("page 2") { rv.adapter!!.itemCount == 11 && !refresh.isLoading }
        refresh.autoRefresh()
        waitFor("refreshed") { rv.adapter!!.itemCount == 10 && !refresh.isRefreshing }
        val first = texts(row(rv, 0))[0]
        click(row(rv, 0))
        val detail = started(recommended)
        assertEquals(ActiveDetailActivity::class.java.name, detail.component?.className)
        // The expected id is found by the first row's name in the server's activity list.
        assertEquals(state.activities.first { it["name"] == first }["id"].toString(), detail.getStringExtra("id"))

        // The second more-link opens the same ActiveListActivity, told apart only by its toolbar
        // title and contents.
        click(main.home().findViewById(R.id.textMore2))
        val national = next(main, ActiveListActivity::class.java)
        assertEquals("全国活动", national.findViewById<RiceToolbar>(R.id.toolbar).title.toString())
        val rv2 = national.findViewById<RecyclerView>(R.id.recycler)
        waitFor("page 1") { rv2.adapter!!.itemCount == 10 }
        national.findViewById<SmartRefreshLayout>(R.id.refresh).autoLoadMore()
        waitFor("page 2") { rv2.adapter!!.itemCount == 12 }
    }
}
