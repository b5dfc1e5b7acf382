/*
 * Drives the team screens against the shared backend state. Each test seeds the state (captain
 * teams, activities, served files), signs in, fills a member profile through post, and starts a
 * screen. It then reads the screen's visible texts or the intents it started, and checks the
 * records the state holds afterwards. The helpers profile, seen/shown, tapTeam and waitStarted are
 * shared by the joining, review and joined-activity tests. Waits are needed because the screens
 * load their data after they start.
 */
package com.belsara.klubrun

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belsara.klubrun.activity.ActiveTrackActivity
import com.belsara.klubrun.activity.CheckoutActivity
import com.belsara.klubrun.activity.CityListActivity
import com.belsara.klubrun.activity.JoinActiveManagerActivity
import com.belsara.klubrun.activity.JoinTeamActivity
import com.belsara.klubrun.activity.ReviewActivity
import com.belsara.klubrun.activity.ShowInfoActivity
import com.belsara.klubrun.activity.SignupInfoActivity
import com.belsara.klubrun.activity.SignupManagerActivity
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Teams: joining one (J34), the joined activities (J39), the captain's members and their review (J40, J41 mode 1, J42). */
class TeamTest : AppTest() {
    /**
     * This one mobile both creates the team through addCaptain and signs in as the captain in the
     * review tests.
     */
    private val captain = "13900000002"

    /**
     * Parses a response body and returns its "data" object. A missing or non-object "data" throws
     * instead of returning null.
     */
    private fun data(json: String) = JsonParser().parse(json).asJsonObject["data"].asJsonObject

    /** Fills the member profile of this mobile through submit-team-member, as SignupInfoActivity does. */
    private fun profile(mobile: String, name: String): String {
        // The member's token comes from the state. It is returned so the caller can post further
        // requests as this member.
        val token = state.tokenFor(mobile)
        // The adcode 330106 and urgent contact 王五 come back on the member's info screen as 西湖区 and
        // 王五, as checked in the captain-pass test.
        post("submit-team-member", "access_token" to token, "name" to name, "mobile" to mobile, "gender" to 1,
            "weight" to 60, "adcode" to "330106", "urgent_name" to "王五")
        return token
    }

    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.recycler)
    /**
     * Walks the view tree depth-first and skips a view that is not VISIBLE together with all its
     * children. Each TextView, including buttons since Button extends TextView, gives its text;
     * other leaves give nothing.
     */
    private fun seen(v: View): List<String> = if (v.visibility != View.VISIBLE) listOf() else if (v is TextView) listOf(v.text.toString())
        else if (v is ViewGroup) (0 until v.childCount).flatMap { seen(v.getChildAt(it)) } else listOf()
    /**
     * Matches substrings, so "人" matches any visible text containing that character, such as "0人"
     * or "已选择2人".
     */
    private fun shown(a: Activity, text: String) = seen(a.window.decorView).any { it.contains(text) }

    private fun tapTeam(a: Activity) {
        // Waits for a count text such as "0人" before tapping, because the list rows arrive after
        // the screen starts.
        waitFor("team row") { shown(a, "人") }
        click(rows(a).getChildAt(0))
        // The tap on the first row must have opened a dialog; its confirm button starts the join.
        click(latestDialog().findViewById(R.id.riceOk))
    }

    private fun waitStarted(a: Activity): Intent {
        // The peek leaves the intent in place; nextStartedActivity then removes it, so a second
        // call would return the activity started after it.
        waitFor("next screen") { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun joiningATeamOfTheCityLeadsToItsMembershipCheckout() {
        val team = state.addCaptain(captain, "西湖跑团", "330100")
        signIn()
        profile("13800000001", "张三")
        val a = start<JoinTeamActivity>()
        // The list shows the teams of the signed-in city; the empty-city test changes the city
        // through signIn(adcode) and sees another team.
        waitFor("city label") { shown(a, "当前城市：杭州市") }
        waitFor("team title") { shown(a, "西湖跑团") }
        tapTeam(a)
        val checkout = waitStarted(a)
        assertEquals(CheckoutActivity::class.java.name, checkout.component!!.className)
        assertEquals("join_team", checkout.getStringExtra("type"))
        // Extras are strings, so the fee arrives as "99.0". With memberFee set to 0.0, as in the
        // free-team test, no checkout opens.
        assertEquals("99.0", checkout.getStringExtra("price"))
        assertEquals("西湖跑团", checkout.getStringExtra("name"))
        // The orderNumber extra must name an order in the state whose user_id is the joining
        // member and whose ref_id is the team.
        val order = state.order(checkout.getStringExtra("orderNumber")!!)!!
        assertEquals(state.user("13800000001")!!["id"], order["user_id"])
        assertEquals(team["id"], order["ref_id"])
    }

    @Test
    fun anIncompleteProfileOpensTheFormAndTheJoinIsRetriedAfterIt() {
        state.addCaptain(captain, "西湖跑团", "330100")
        signIn()
        // No profile is filled first, so the join is refused and the profile form opens.
        val a = start<JoinTeamActivity>()
        tapTeam(a)
        waitFor("profile form") { shadowOf(a).peekNextStartedActivityForResult() != null }
        val form = shadowOf(a).nextStartedActivityForResult
        // SignupInfoActivity is started for a result with request code 4672, which receiveResult
        // below answers.
        assertEquals(4672, form.requestCode)
        assertEquals(SignupInfoActivity::class.java.name, form.intent.component!!.className)
        assertEquals("请先完善资料", toast())
        // startActivityForResult also records the form intent as a started activity. Without
        // clearing it, waitStarted would return the form instead of the checkout.
        shadowOf(a).clearNextStartedActivities()
        // The profile is completed before the result arrives so the retried join finds it
        // complete.
        profile("13800000001", "张三")
        shadowOf(a).receiveResult(form.intent, Activity.RESULT_OK, Intent())
        assertEquals(CheckoutActivity::class.java.name, waitStarted(a).component!!.className)
    }

    @Test
    fun aFreeTeamOnlyWaitsForReview() {
        state.memberFee = 0.0
        state.addCaptain(captain, "西湖跑团", "330100")
        signIn()
        profile("13800000001", "张三")
        val a = start<JoinTeamActivity>()
        tapTeam(a)
        waitFor("toast") { toast() == "报名成功，等待审核" }
        // single() also fails unless exactly one membership exists; a free join is stored with
        // is_pay 1.
        assertEquals(1, state.memberships.single()["is_pay"])
    }

    @Test
    fun anEmptyCityOffersToLeadAndASwitchedCityIsListedOnReturn() {
        // The only team is in 310100, so the signed-in city has no team and the screen offers to
        // lead one.
        state.addCaptain(captain, "外滩跑团", "310100")
        signIn()
        // The controller is kept instead of using start, so the screen can be paused and resumed
        // after the city changes.
        val c = Robolectric.buildActivity(JoinTeamActivity::class.java).setup()
        val a = c.get()
        click(a.findViewById(R.id.textRequestLeader))
        val apply = shadowOf(a).nextStartedActivity
        assertEquals(SignupInfoActivity::class.java.name, apply.component!!.className)
        assertEquals(1, apply.getIntExtra("mode", 0))
        click(a.findViewById(R.id.textSwitch))
        assertEquals(CityListActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Signing in again with adcode 310100 stands for the city picked on CityListActivity; the
        // resume then reloads the list for that city.
        signIn(adcode = "310100")
        c.pause().resume()
        waitFor("team of the new city") { shown(a, "0人") }
    }

    /** A member of the captain's team with a paid, pending join request; returns the member's id. */
    private fun pendingJoin(mobile: String, name: String): Any? {
        // The first pendingJoin call creates the captain's team, and later calls reuse it, so
        // several joins land on one team.
        val team = state.captains.firstOrNull() ?: state.addCaptain(captain, "西湖跑团", "330100")
        val token = profile(mobile, name)
        // join-captain answers with an order_number; marking that order paid leaves a paid join
        // that still waits for review.
        state.markOrderPaid(data(post("join-captain", "access_token" to token, "captain_id" to team["id"]!!))["order_number"].asString)
        return state.user(mobile)!!["id"]
    }

    @Test
    fun theCaptainPassesAJoinAndSeesTheNewMemberWithItsData() {
        val id = pendingJoin("13800000009", "李四")
        signIn(captain)
        val c = Robolectric.buildActivity(SignupManagerActivity::class.java,
            Intent(app, SignupManagerActivity::class.java).putExtra("mode", 1)).setup()
        val list = c.get()
        // The red dot shows while joins are pending; after the pass and a resume it turns
        // INVISIBLE.
        waitFor("red dot") { list.findViewById<View>(R.id.point).visibility == View.VISIBLE }
        assertTrue(shown(list, "战队成员"))
        assertEquals(View.GONE, list.findViewById<View>(R.id.textExport).visibility)
        click(list.findViewById(R.id.llReview))
        val review = next(list, ReviewActivity::class.java)
        assertTrue(shown(review, "同意加入战队"))
        // The row shows 跑友0009 rather than the profile name 李四, which is checked only on the info
        // screen.
        waitFor("pending row") { shown(review, "跑友0009") }
        // frameCheck selects the row, and the counter text then reads 已选择1人.
        click(rows(review).getChildAt(0).findViewById(R.id.frameCheck))
        assertTrue(shown(review, "已选择1人"))
        click(review.findViewById(R.id.llPass))
        waitFor("passed") { toast() == "审核通过" }
        // Passing a join sets the member's user_type to 2 in the state.
        assertEquals(2, state.user("13800000009")!!["user_type"])
        c.pause().resume()
        waitFor("member row") { shown(list, "跑友0009") }
        assertEquals(View.INVISIBLE, list.findViewById<View>(R.id.point).visibility)
        click(rows(list).getChildAt(0))
        val info = next(list, ShowInfoActivity::class.java)
        // The member id reaches ShowInfoActivity as a string extra, so it is compared with
        // id.toString().
        assertEquals(id.toString(), info.intent.getStringExtra("id"))
        waitFor("member data") { shown(info, "李四") }
        assertTrue(info.listInfo.map { it.value }.containsAll(listOf("13800000009", "西湖区", "王五")))
    }

    @Test
    fun theCaptainRefusesAllPendingJoinsButNeedsASelectionFirst() {
        pendingJoin("13800000008", "甲")
        pendingJoin("13800000009", "乙")
        signIn(captain)
        // mode 1 and an empty active_id open the review of team joins directly.
        val review = start<ReviewActivity>(Intent(app, ReviewActivity::class.java).putExtra("mode", 1).putExtra("active_id", ""))
        waitFor("two rows") { rows(review).childCount == 2 }
        // With nothing selected, the refusal only shows 请选择用户 and changes no membership.
        click(review.findViewById(R.id.llNoPass))
        assertEquals("请选择用户", toast())
        click(review.findViewById(R.id.llSelectAll))
        assertTrue(shown(review, "已选择2人"))
        click(review.findViewById(R.id.llNoPass))
        waitFor("refused") { toast() == "已拒绝" }
        // Refusing both selected joins sets is_published to 9 on both memberships, and the list
        // then empties.
        assertEquals(listOf(9, 9), state.memberships.map { it["is_published"] })
        waitFor("emptied") { rows(review).childCount == 0 }
    }

    @Test
    fun joinedActivitiesAreListedByTabAndTheCourseIsDownloadedAndShown() {
        // The course file holds a single track point and is served by the backend under
        // uploads/course.gpx, the URL given to the first activity.
        state.files["course.gpx"] = """<gpx><trk><trkseg><trkpt lat="30.25" lon="120.15"/></trkseg></trk></gpx>""".toByteArray()
        val a1 = state.addActivity("330100", "西湖夜跑", "trajectory_file", "http://127.0.0.1:${backend.Backend.PORT}/uploads/course.gpx")
        state.addActivity("330100", "钱塘江半马")
        val token = profile("13800000001", "张三")
        // Only 西湖夜跑 is ordered, so the joined tab lists it and not 钱塘江半马.
        post("submit-activity-order", "access_token" to token, "activity_id" to a1["id"]!!, "price_info_item" to "普通票")
        signIn()
        val a = start<JoinActiveManagerActivity>(Intent(app, JoinActiveManagerActivity::class.java).putExtra("status", 0))
        assertEquals(View.GONE, a.findViewById<View>(R.id.textPublish).visibility)
        val tab = a.fragmentList[0].requireView()
        waitFor("joined row") { "西湖夜跑" in seen(tab) }
        // The texts are kept in screen order; 钱塘江半马 is in the filter so that a wrong listing of it
        // would fail the assert.
        assertEquals(listOf("已报名，待审核", "西湖夜跑", "查看轨迹"), seen(tab).filter { it in listOf("已报名，待审核", "西湖夜跑", "查看轨迹", "钱塘江半马") })
        click(tab.findViewById<RecyclerView>(R.id.recycler).getChildAt(0).findViewById(R.id.frameManager))
        downloadWait("track screen") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(ActiveTrackActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // The downloaded course is stored under the app's external Downloads folder, in
        // KlubRun/GPXFile.
        val course = File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "KlubRun/GPXFile/course.gpx")
        // Deleting the copy from the first tap makes the second tap download it again.
        course.delete()
        val again = Robolectric.buildActivity(JoinActiveManagerActivity::class.java, a.intent).setup()
        val tab2 = again.get().fragmentList[0].requireView()
        waitFor("joined row") { "西湖夜跑" in seen(tab2) }
        click(tab2.findViewById<RecyclerView>(R.id.recycler).getChildAt(0).findViewById(R.id.frameManager))
        again.pause().stop().destroy() // left before the course is in
        // After the download finishes, the sleep and idling the main looper run any callbacks it
        // posted. The assert then shows the destroyed screen opened no track screen.
        downloadWait("downloaded") { course.exists() }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(again.get()).nextStartedActivity)
    }
}
