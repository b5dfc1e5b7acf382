/*
 * Robolectric tests of the Mine tab and the screens it leads to: header counts, the menu that
 * differs for members and captains, hotline dialing, logout, membership expiry and renewal,
 * settings, the bill and own-post lists, the developer screen and the guide pages. mineTab signs
 * in, waits for system info, opens MainActivity on the Mine tab and drains the launches queued on
 * the application shadow. After that, nextStartedActivity only returns what the test itself
 * triggers. Server data is set up through state and post before the tab opens. The menu is read by
 * rows(), which idles the main looper so the RecyclerView children are laid out first.
 */
package com.belsara.klubrun

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belsara.klubrun.activity.ActiveManagerActivity
import com.belsara.klubrun.activity.CheckoutActivity
import com.belsara.klubrun.activity.EditDataActivity
import com.belsara.klubrun.activity.JoinActiveManagerActivity
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.MainActivity
import com.belsara.klubrun.activity.MaterialRequestActivity
import com.belsara.klubrun.activity.data.BillActivity
import com.belsara.klubrun.activity.data.DynamicActivity
import com.belsara.klubrun.activity.data.SettingActivity
import com.belsara.klubrun.activity.DemoActivity
import com.belsara.klubrun.activity.LoginActivity
import com.belsara.klubrun.activity.NavigationActivity
import com.belsara.klubrun.fragment.MineFragment
import com.belsara.klubrun.fragment.NavigationFragment
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** The Mine tab (J29): header, role menu, logout, hotline, renewal. */
class MineTest : AppTest() {

    /**
     * Runs every task already due on the main looper without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Signs in, opens the main screen and its Mine tab; returns the tab's view. */
    private fun mineTab(mobile: String = "13800000001"): Pair<MainActivity, View> {
        signIn(mobile)
        // Values the tests compare against, such as the hotline number and the settings page URLs,
        // come from app.systemInfo, so the tab is opened only once it is loaded.
        waitFor("system info") { app.systemInfo != null }
        val main = start<MainActivity>()
        click(main.findViewById(R.id.llMine))
        // Each nextStartedActivity call removes one queued launch, so the empty loop ends when the
        // application's queue is empty.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // The Mine fragment is found by type; first throws NoSuchElementException if it is not
        // attached.
        return main to main.supportFragmentManager.fragments.first { it is MineFragment }.requireView()
    }

    private fun rows(v: View): List<View> {
        val rv = v.findViewById<RecyclerView>(R.id.recyclerOption)
        idle()
        // Only children already laid out are returned; the menus here fit, up to six rows for a
        // captain.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** The toolbar's 设置 action. */
    private fun settingsButton(v: View): View {
        // The settings action is picked from the toolbar's direct children by its text, visibility
        // and click listener; first throws if none matches.
        val toolbar = v.findViewById<android.view.ViewGroup>(R.id.toolbar)
        return (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .first { it is TextView && it.text == "设置" && it.visibility == View.VISIBLE && it.hasOnClickListeners() }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Consumes the next launch from this activity, fails if its class differs from type, and
     * returns the intent for extra checks.
     */
    private fun started(from: MainActivity, type: Class<*>): Intent {
        val i = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started")
        assertEquals(type.name, i.component?.className)
        return i
    }

    @Test
    fun memberSeesOwnCountsAndThreeEntriesEachOpeningItsScreen() {
        val token = state.tokenFor("13800000001")
        // Two posts by this user before the tab opens make the post count read 2.
        repeat(2) { post("submit-community", "access_token" to token, "content" to "晨跑$it", "adcode" to "330100", "image" to "http://127.0.0.1/x.png") }
        val (main, v) = mineTab()
        assertEquals("跑友0001", text(v, R.id.textName))
        assertEquals("2", text(v, R.id.textDynamicNum))
        assertEquals("参加的活动", text(v, R.id.textActiveTag))
        // For a plain member the member-count frame is GONE and the team badge INVISIBLE; the
        // captain test expects the frame VISIBLE.
        assertEquals(View.GONE, v.findViewById<View>(R.id.frameMemberNum).visibility)
        assertEquals(View.INVISIBLE, v.findViewById<View>(R.id.llKTeam).visibility)
        val menu = rows(v)
        assertEquals(listOf("我的动态", "我的账单", "联系客服"), menu.map { text(it, R.id.textTitle) })
        // The third row carries the hotline number from system info.
        assertEquals("400-000-0000", text(menu[2], R.id.text))

        click(menu[0]); started(main, DynamicActivity::class.java)
        click(menu[1]); started(main, BillActivity::class.java)
        click(v.findViewById(R.id.constraintUserData)); started(main, EditDataActivity::class.java)
        // The default of -1 makes a missing status extra fail instead of passing as 0.
        click(v.findViewById(R.id.llIng)); assertEquals(1, started(main, JoinActiveManagerActivity::class.java).getIntExtra("status", -1))
    }

    @Test
    fun captainGetsSixEntriesAndSetsTheShopUrl() {
        state.addCaptain("13800000002", "闪电队", "330100")
        val (main, v) = mineTab("13800000002")
        assertEquals("大K队长", text(v, R.id.textKteam))
        // The team's city arrives after the tab shows, so it is waited for.
        waitFor("team city") { text(v, R.id.textAddress) == "杭州市" }
        assertEquals("发布的活动", text(v, R.id.textActiveTag))
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.frameMemberNum).visibility)
        val menu = rows(v)
        // A captain gets three entries ahead of the three a member sees.
        assertEquals(listOf("物料申请", "活动管理", "店铺管理", "我的动态", "我的账单", "联系客服"), menu.map { text(it, R.id.textTitle) })
        click(menu[0]); started(main, MaterialRequestActivity::class.java)
        click(v.findViewById(R.id.llActive))
        // llActive opens the activity manager with mode 0; the -1 default catches a missing extra.
        assertEquals(0, started(main, ActiveManagerActivity::class.java).getIntExtra("mode", -1))

        // The third captain row opens an input dialog; the URL entered there is checked on the
        // server record before the success toast.
        click(menu[2])
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.riceInput).setText("https://shop.example/kr")
        click(dialog.findViewById(R.id.riceOk))
        waitFor("shop url saved") { state.user("13800000002")!!["shop_url"] == "https://shop.example/kr" }
        waitFor("toast") { toast() == "设置成功" }
    }

    @Test
    fun hotlineDialsTheServicePhoneAfterConfirming() {
        val (main, v) = mineTab()
        click(rows(v)[2])
        val dialog = latestDialog()
        // The prompt text is searched among all texts in the dialog's decor view.
        assertTrue(texts(dialog.window!!.decorView).contains("立即拨打客服电话吗？"))
        click(dialog.findViewById(R.id.riceOk))
        val dial = shadowOf(main).nextStartedActivity
        // ACTION_DIAL with a tel: URI only fills in the dialer, so no call permission is involved.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:400-000-0000", dial.data.toString())
        noSystemInfo() // not yet loaded, as right after a start
        // With system info cleared, confirming still starts a dial intent.
        click(rows(v)[2])
        click(latestDialog().findViewById(R.id.riceOk))
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun logoutEndsTheSessionAndReturnsToLauncher() {
        val (_, v) = mineTab()
        // The token is read before logout, because app.user becomes null afterwards.
        val token = app.user!!.access_token
        click(v.findViewById(R.id.textLogout))
        click(latestDialog().findViewById(R.id.riceOk))
        waitFor("logged out") { app.user == null }
        // The token must be gone from the server, not only from the app.
        assertFalse(state.tokens.containsKey(token))
        val i = shadowOf(app).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, i.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK makes the launcher replace the whole back stack, so back cannot
        // return to the signed-in screens.
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    /** A team member whose membership ends in [days] days. */
    private fun member(mobile: String, days: Long): Map<String, Any> {
        // A team is created under a separate captain, then the user is added with type 2, that
        // team's id and an ISO end date days after today; the team record is returned.
        val team = state.addCaptain("13900000009", "飞驰队", "330100")
        state.addUser(mobile, "123456").putAll(mapOf("user_type" to 2, "team_id" to team["id"],
            "member_until" to LocalDate.now().plusDays(days).toString()))
        return team
    }

    @Test
    fun renewingAnExpiringMembershipOpensCheckoutWithTheRenewalOrder() {
        member("13800000003", 10)
        val (main, v) = mineTab("13800000003")
        assertEquals("大K队员", text(v, R.id.textKteam))
        // 10 days left gives the count-down banner text with 10.
        assertEquals("您的战队会员还有10天到期", text(v, R.id.textExpire))
        click(v.findViewById(R.id.constraintExpire))
        // Checkout opens after a server order request, so the launch is peeked without consuming
        // it until it appears, and next then takes it.
        waitFor("checkout") { shadowOf(main).peekNextStartedActivity() != null }
        val checkout = next(main, CheckoutActivity::class.java)
        // The newest order is the renewal one, and its number must match the orderNumber extra
        // given to checkout.
        val order = state.orders.last()
        assertEquals("renew", order["kind"])
        assertEquals(order["order_number"], checkout.intent.getStringExtra("orderNumber"))
        assertEquals("¥99.0", text(checkout.window.decorView, R.id.textPrice))
    }

    @Test
    fun expiryBannerFollowsTheDaysLeft() {
        // An end date of today shows the expired-today text.
        member("13800000004", 0)
        val (_, v) = mineTab("13800000004")
        assertEquals("您的战队会员已到期", text(v, R.id.textExpire))
        // -5 days shows overdue by 5; 40 days hides the banner altogether.
        for ((days, shown) in listOf(-5L to "您的战队会员已过期5天", 40L to null)) {
            state.user("13800000004")!!["member_until"] = LocalDate.now().plusDays(days).toString()
            // getUserInfoFromWeb refetches the user, and the open tab updates in place.
            app.getUserInfoFromWeb()
            if (shown == null) waitFor("banner hidden") { v.findViewById<View>(R.id.constraintExpire).visibility == View.GONE }
            else waitFor(shown) { text(v, R.id.textExpire) == shown }
        }
    }

    // ------------------------------------------------------------------ settings, bill, my posts (J32, J33)

    @Test
    fun settingsShowTheirTitleAndEachOptionOpensItsScreen() {
        val (main, v) = mineTab()
        click(settingsButton(v))
        val s = next(main, SettingActivity::class.java)
        assertEquals("设置", s.findViewById<Toolbar>(R.id.toolbar).title)
        val rv = s.findViewById<RecyclerView>(R.id.recycler)
        idle()
        val options = (0 until rv.childCount).map { rv.getChildAt(it) }
        assertEquals(listOf("隐私协议", "修改密码", "检查更新", "关于我们"), options.map { text(it, R.id.textTitle) })
        // The third option shows the current version after its label.
        assertTrue(text(options[2], R.id.text).startsWith("当前版本:v"))
        // Clicks option k and returns null when nothing starts, or else the short class name
        // followed by the extras as key=value sorted by key, e.g. RegisterActivity[mode=1];
        // sorting keeps the string stable whatever order the Bundle holds.
        fun open(k: Int): String? {
            click(options[k])
            val i = shadowOf(s).nextStartedActivity ?: return null
            return i.component!!.shortClassName.substringAfterLast('.') + i.extras!!.keySet().sorted().map { "$it=${i.extras!!.get(it)}" }
        }
        val system = app.systemInfo!!
        assertEquals("WebViewActivity[textX=true, title=隐私协议, url=${system.hide_rule}]", open(0))
        assertEquals("RegisterActivity[mode=1]", open(1))
        // The update check starts no activity.
        assertEquals(null, open(2))
        assertEquals("WebViewActivity[title=关于我们, url=${system.own_url}]", open(3))
        // The about page URL is served by the test backend and must really contain the page title.
        assertTrue(java.net.URL(system.own_url).readText().contains("关于我们"))
    }

    @Test
    fun billListsTheMembersPaymentsTenAPage() {
        member("13800000005", 10)
        val token = state.tokenFor("13800000005")
        // Twelve renewal orders, each marked paid, give 12 bill entries: 10 on the first page and
        // 2 on the second.
        repeat(12) {
            val no = com.google.gson.JsonParser().parse(post("renew-member-order", "access_token" to token))
                .asJsonObject["data"].asJsonObject["order_number"].asString
            state.markOrderPaid(no)
        }
        val (main, v) = mineTab("13800000005")
        click(rows(v)[1])
        val bill = next(main, BillActivity::class.java)
        assertEquals("我的账单", bill.findViewById<Toolbar>(R.id.toolbar).title)
        val rv = bill.findViewById<RecyclerView>(R.id.recycler)
        waitFor("first page") { rv.adapter!!.itemCount == 10 }
        idle()
        // The row text at index 1 is left out of the comparison; the entry title and the amount
        // are checked.
        assertEquals(listOf("战队续费：飞驰队", "-¥99.00"), texts(rv.getChildAt(0)).filterIndexed { k, _ -> k != 1 })
        loadMoreAfterAFailure(bill.findViewById(R.id.refresh))
        // After the load-more helper the list must reach all 12 entries; the refresh then drops
        // back to the first 10.
        waitFor("second page") { rv.adapter!!.itemCount == 12 }
        bill.findViewById<SmartRefreshLayout>(R.id.refresh).autoRefresh()
        waitFor("refreshed") { rv.adapter!!.itemCount == 10 }
    }

    @Test
    fun myPostsListOnlyTheUsersOwnPostsTenAPage() {
        val token = state.tokenFor("13800000001")
        val other = state.tokenFor("13800000006")
        // One post by another user and eleven by this user: the list must show 10 and then 11 of
        // them and never the other user's post.
        post("submit-community", "access_token" to other, "content" to "别人的", "adcode" to "330100", "image" to "http://127.0.0.1/o.png")
        repeat(11) { post("submit-community", "access_token" to token, "content" to "第${it}跑", "adcode" to "330100", "image" to "http://127.0.0.1/$it.png") }
        val (main, v) = mineTab()
        click(v.findViewById(R.id.llDynamic))
        val posts = next(main, DynamicActivity::class.java)
        assertEquals("我的动态", posts.findViewById<Toolbar>(R.id.toolbar).title)
        val rv = posts.findViewById<RecyclerView>(R.id.recycler)
        waitFor("first page") { rv.adapter!!.itemCount == 10 }
        idle()
        // The first row holds the last post made (it = 10), so the list shows the newest first.
        assertTrue(texts(rv.getChildAt(0)).contains("第10跑"))
        posts.findViewById<SmartRefreshLayout>(R.id.refresh).autoLoadMore()
        waitFor("second page") { rv.adapter!!.itemCount == 11 }
        assertFalse((0 until rv.childCount).any { texts(rv.getChildAt(it)).contains("别人的") })
    }

    // ------------------------------------------------------------------ developer screen and guide (J55, J2)

    private fun demoButtons(demo: DemoActivity): List<TextView> {
        val rv = demo.findViewById<RecyclerView>(R.id.recycler)
        idle()
        // Reads the button from each laid-out row of the developer list.
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.btn) }
    }

    @Test
    fun developerScreenOpensEveryScreenItNames() {
        // DemoActivity has to be declared in the manifest for resolveActivity to find it.
        assertTrue(app.packageManager.resolveActivity(Intent(app, DemoActivity::class.java), 0) != null)
        val demo = start<DemoActivity>()
        val buttons = demoButtons(demo)
        assertEquals(31, buttons.size)
        // Each button's intent must resolve to a declared activity; the map goes from label to
        // short class name and mode, with mode read as 0 when absent.
        val opened = buttons.associate { b ->
            click(b)
            val i = shadowOf(demo).nextStartedActivity
            assertTrue(b.text.toString(), app.packageManager.resolveActivity(i, 0) != null)
            b.text.toString() to "${i.component!!.shortClassName.substringAfterLast('.')}:${i.getIntExtra("mode", 0)}"
        }
        assertEquals("SignupInfoActivity:1", opened["申请成为队长"])
        assertEquals("SignupInfoActivity:0", opened["填写资料"])
        assertEquals("CommentActivity:1", opened["我收到的评论"])
        assertEquals("NavigationActivity:0", opened["引导页"])
    }

    @Test
    fun guideShowsThreePagesAndSkipOrTheLastPageOpensLogin() {
        val demo = start<DemoActivity>()
        click(demoButtons(demo).first { it.text == "引导页" })
        val nav = next(demo, NavigationActivity::class.java)
        assertEquals(3, nav.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        // The page fragments are sorted by page so index 2 is the last page, the only one whose
        // enter button is visible.
        val pages = nav.supportFragmentManager.fragments.filterIsInstance<NavigationFragment>().sortedBy { it.page }
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), pages.map { it.requireView().findViewById<View>(R.id.textEnter).visibility })
        click(pages[2].requireView().findViewById(R.id.textEnter))
        next(nav, LoginActivity::class.java)
        assertTrue(nav.isFinishing)

        // A fresh guide shows that skip also opens login and finishes the guide.
        val again = start<NavigationActivity>()
        click(again.findViewById(R.id.textSkip))
        next(again, LoginActivity::class.java)
        assertTrue(again.isFinishing)
    }
}
