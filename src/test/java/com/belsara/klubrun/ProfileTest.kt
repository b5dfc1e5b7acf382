/*
 * Robolectric tests of profile editing, the member-details form and the captain application.
 * editData drives the real path from the Mine tab header into EditDataActivity. The form tests
 * work on SignupInfoActivity through its listInfo rows: row() scrolls a row into view, and fill()
 * fills it by the row's mode (0 picks from a dialog, 3 uses the large text field, any other the
 * single-line field). frames() advances the main looper in three 20 ms steps so dialogs and
 * RecyclerView layouts settle before their children are read. Results are checked on the server
 * record in state and on the reloaded app.user.
 */
package com.belsara.klubrun

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belsara.klubrun.activity.CheckoutActivity
import com.belsara.klubrun.activity.CityListActivity
import com.belsara.klubrun.activity.EditDataActivity
import com.belsara.klubrun.activity.JoinTeamActivity
import com.belsara.klubrun.activity.MainActivity
import com.belsara.klubrun.activity.SignupInfoActivity
import com.belsara.klubrun.fragment.MineFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/** Profile (J30) and member details / captain application (J31, J53). */
class ProfileTest : AppTest() {

    /**
     * Each call moves the looper clock 60 ms in all, running whatever posted layout or animation
     * work falls due in that span.
     */
    private fun frames() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Mine tab header -> EditDataActivity, as a signed-in user. */
    private fun editData(): EditDataActivity {
        signIn()
        waitFor("system info") { app.systemInfo != null }
        val main = start<MainActivity>()
        click(main.findViewById(R.id.llMine))
        // Drains launches queued on the application so the header click below is the next launch
        // seen.
        while (shadowOf(app).nextStartedActivity != null) Unit
        val mine = main.supportFragmentManager.fragments.first { it is MineFragment }.requireView()
        click(mine.findViewById(R.id.constraintUserData))
        return next(main, EditDataActivity::class.java)
    }

    /**
     * Clicks the dialog row whose texts include option; first throws if the option is absent or
     * not yet laid out.
     */
    private fun pick(dialog: Dialog, option: String) {
        frames()
        val rv = dialog.findViewById<RecyclerView>(R.id.recycler)
        click((0 until rv.childCount).map { rv.getChildAt(it) }.first { texts(it).contains(option) })
    }

    @Test
    fun nicknameAndGenderAreSavedAndShownAgain() {
        val a = editData()
        click(a.findViewById(R.id.constraintNickname))
        var dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.riceInput).setText("飞毛腿")
        click(dialog.findViewById(R.id.riceOk))
        // The new nickname must appear on screen and on the server record.
        waitFor("nickname shown") { text(a, R.id.textNickName) == "飞毛腿" }
        assertEquals("飞毛腿", state.user("13800000001")!!["nickname"])

        click(a.findViewById(R.id.constraintGender))
        dialog = latestDialog()
        frames()
        val rows = dialog.findViewById<android.view.ViewGroup>(R.id.riceOptions)
        // Gender options are plain TextViews in riceOptions; picking the second option is stored
        // on the server as "2".
        click((0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == "女" })
        waitFor("gender shown") { text(a, R.id.textGender) == "女" }
        assertEquals("2", state.user("13800000001")!!["gender"])
    }

    @Test
    fun emptyNicknameIsRefusedAndTheOldOneStays() {
        val a = editData()
        click(a.findViewById(R.id.constraintNickname))
        // Confirming empty input shows the toast and leaves the nickname unchanged.
        click(latestDialog().findViewById(R.id.riceOk))
        waitFor("toast") { toast() == "请输入昵称" }
        assertEquals("跑友0001", text(a, R.id.textNickName))
    }

    @Test
    fun avatarFromTheAlbumIsUploadedAndSaved() {
        val a = editData()
        // A real 40 x 30 PNG is written to the cache dir so the picked result can point to a
        // readable file.
        val png = File(app.cacheDir, "me.png")
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(0xff3366cc.toInt())
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(a.findViewById(R.id.constraintHeader))
        // Item 1 of the chooser leads to an ACTION_GET_CONTENT request, checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, ask.intent.action)
        // The result is fed back as if the picker had returned the file's URI.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitFor("avatar saved") { state.user("13800000001")!!["avatar"].toString().isNotEmpty() }
        // The last path segment of the saved avatar URL must name a non-empty file held by the
        // test server.
        val name = state.user("13800000001")!!["avatar"].toString().substringAfterLast("/")
        assertTrue(state.files[name]!!.isNotEmpty())
        waitFor("user reloaded") { app.user!!.avatar.endsWith(name) }
    }

    // ------------------------------------------------------------------ the member details form

    /** The row view at position [i], scrolled into sight as a user would. */
    private fun row(a: SignupInfoActivity, i: Int): View {
        val rv = a.findViewById<RecyclerView>(R.id.recycler)
        // Scrolling first and then running frames makes the view holder exist; without that,
        // findViewHolderForAdapterPosition returns null and the !! throws.
        rv.scrollToPosition(i)
        frames()
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Types or picks each value into the row of that key. */
    private fun fill(a: SignupInfoActivity, values: Map<String, String>) {
        for (i in a.listInfo.indices) {
            // Keys missing from values are skipped, so those rows keep what they held.
            val value = values[a.listInfo[i].key] ?: continue
            val v = row(a, i)
            when (a.listInfo[i].mode) {
                // A mode 0 row opens a picker dialog instead of taking typed text.
                0 -> { click(v.findViewById(R.id.llRoot)); pick(latestDialog(), value) }
                3 -> v.findViewById<EditText>(R.id.editBig).setText(value)
                else -> v.findViewById<EditText>(R.id.edit).setText(value)
            }
        }
    }

    /**
     * 14 values; with the prefilled region row the member form has 15 rows.
     */
    private val member = mapOf("name" to "张三", "gender" to "男", "mobile" to "13800000001", "id_number" to "11010119900101123x",
        "blood_type" to "AB型", "height" to "175", "weight" to "68", "jacket_size" to "L", "trousers_size" to "M",
        "shoes_size" to "42", "email" to "zs@example.com", "address" to "鄞州区天童南路88号银泰城3幢1201室", "urgent_name" to "周建国", "urgent_mobile" to "13900000000")

    @Test
    fun memberDetailsFromEditDataAreSubmittedWithTheUsersCity() {
        val edit = editData()
        click(edit.findViewById(R.id.constraintData))
        val a = next(edit, SignupInfoActivity::class.java)
        waitFor("rows") { a.listInfo.size == 15 }
        assertEquals("下一步", text(a, R.id.textNext))
        // The region row starts with the user's city name.
        assertEquals("杭州市", a.listInfo.first { it.key == "adcode" }.value)
        fill(a, member)
        val rv = a.findViewById<RecyclerView>(R.id.recycler)
        // Sixty 40 px steps each way recycle the rows, after which the values must still be in
        // listInfo.
        for (dy in listOf(-40, 40)) repeat(60) { rv.scrollBy(0, dy); frames() }  // up and down again: reused rows keep the values
        assertEquals(listOf(member["address"], member["urgent_name"]), listOf("address", "urgent_name").map { k -> a.listInfo.first { it.key == k }.value })
        click(a.findViewById(R.id.textNext))
        waitFor("finished") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val u = state.user("13800000001")!!
        @Suppress("UNCHECKED_CAST") val saved = u["member"] as Map<String, Any>
        // Saved fields must equal the input, except gender, which is stored as "1" for the first
        // option; the region is saved as its code.
        assertEquals(member - "gender", saved.filterKeys { it in member && it != "gender" })
        assertEquals("1", saved["gender"])
        assertEquals("330100", saved["adcode"])
        // Submitting marks the user valid, and the app reloads the user to match.
        assertEquals(1, u["is_valid"])
        waitFor("user reloaded") { app.user!!.is_valid == 1 }
    }

    @Test
    fun formStopsAtTheFirstEmptyRowAndFiltersTheIdCard() {
        signIn()
        waitFor("system info") { app.systemInfo != null }
        val a = start<SignupInfoActivity>()
        waitFor("rows") { a.listInfo.size == 15 }
        // Validation goes row by row and stops at the first empty one: first name, then gender.
        // Nothing reaches the server.
        click(a.findViewById(R.id.textNext))
        assertEquals("请填写姓名", toast())
        fill(a, mapOf("name" to "张三"))
        click(a.findViewById(R.id.textNext))
        assertEquals("请选择性别", toast())
        assertTrue(state.user("13800000001")!!["member"] == null)

        val id = row(a, 3).findViewById<EditText>(R.id.edit)
        // Worked case: the field keeps only digits and x, so '-' and 'a' are dropped from
        // "1101-0119a9x", giving "110101199x".
        id.setText("1101-0119a9x")
        assertEquals("110101199x", id.text.toString())

        click(row(a, 4).findViewById(R.id.llRoot))
        val blood = latestDialog()
        assertEquals("请选择血型", (blood.findViewById<TextView>(R.id.textTitle)).text.toString())
        frames()
        val rv = blood.findViewById<RecyclerView>(R.id.recycler)
        // The blood-type picker lists five options in this order.
        assertEquals(listOf("A型", "B型", "O型", "AB型", "其他"), (0 until rv.childCount).flatMap { texts(rv.getChildAt(it)) })
    }

    @Test
    fun regionRowShowsTheCityPickedInTheCityList() {
        signIn()
        waitFor("system info") { app.systemInfo != null }
        // A controller is kept so the form can be paused, stopped and restarted as if another
        // screen had covered it.
        val form = org.robolectric.Robolectric.buildActivity(SignupInfoActivity::class.java).setup()
        val a = form.get()
        waitFor("rows") { a.listInfo.size == 15 }
        val region = a.listInfo.indexOfFirst { it.key == "adcode" }
        click(row(a, region).findViewById(R.id.llRoot))
        val cities = next(a, CityListActivity::class.java)
        form.pause().stop()
        // The IndexableLayout's first child is the RecyclerView that holds the city rows.
        val list = cities.findViewById<me.yokeyword.indexablerv.IndexableLayout>(R.id.indexAbleLayout).getChildAt(0) as RecyclerView
        // A city row is a clickable view whose only text is that name.
        fun city(name: String) = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.hasOnClickListeners() && texts(it) == listOf(name) }
        // The picker goes province, then city, then district, with each level appearing only after
        // the previous click.
        for (name in listOf("浙江省", "宁波市", "海曙区")) {
            waitFor("$name listed") { frames(); city(name) != null }
            frames()
            click(city(name)!!)
        }
        waitFor("city chosen") { cities.isFinishing }
        // After the form comes back to the front, the region row shows the chosen city, not the
        // district.
        form.restart().resume()
        assertEquals("宁波市", row(a, region).findViewById<TextView>(R.id.text).text.toString())
    }

    // ------------------------------------------------------------------ captain application and 4672

    @Test
    fun captainApplicationFromTheEmptyTeamListIsStoredPending() {
        signIn()
        waitFor("system info") { app.systemInfo != null }
        val teams = start<JoinTeamActivity>()
        frames()
        click(teams.findViewById(R.id.textRequestLeader))
        val a = next(teams, SignupInfoActivity::class.java)
        assertEquals("立即申请", text(a, R.id.textNext))
        // The captain form has 12 rows and its own button text.
        assertEquals(12, a.listInfo.size)
        fill(a, mapOf("name" to "王五", "gender" to "女", "mobile" to "13800000001", "age" to "30", "wx_name" to "ww",
            "address" to "文三路", "captain_name" to "西湖跑团", "run_group" to "三年", "organization_activity" to "十次",
            "run_group_intro" to "两百人", "reason" to "热爱"))
        val rv = a.findViewById<RecyclerView>(R.id.recycler)
        for (dy in listOf(-40, 40)) repeat(60) { rv.scrollBy(0, dy); frames() }  // reused rows show their own long answers
        // Every large-text row must show its own answer after recycling.
        for (i in a.listInfo.indices.filter { a.listInfo[it].mode == 3 })
            assertEquals(a.listInfo[i].value, row(a, i).findViewById<EditText>(R.id.editBig).text.toString())
        click(a.findViewById(R.id.textNext))
        waitFor("finished") { a.isFinishing }
        // Exactly one captain record is stored: the second gender option as 2, the region code,
        // and is_published 1.
        val c = state.captains.single()
        assertEquals("西湖跑团", c["captain_name"])
        assertEquals(2, c["gender"])
        assertEquals("330100", c["adcode"])
        assertEquals(1, c["is_published"])
    }

    @Test
    fun joinAnsweredWith999AsksForDetailsThenRetriesTheJoin() {
        state.addCaptain("13900000009", "飞驰队", "330100")
        signIn()
        waitFor("system info") { app.systemInfo != null }
        val teams = start<JoinTeamActivity>()
        val rv = teams.findViewById<RecyclerView>(R.id.recycler)
        // With a team present, one team row is shown and the captain-application link is absent.
        waitFor("team listed") { frames(); rv.childCount == 1 && teams.findViewById<View>(R.id.textRequestLeader) == null }
        click(rv.getChildAt(0))
        click(latestDialog().findViewById(R.id.riceOk))
        waitFor("details asked") { shadowOf(teams).peekNextStartedActivityForResult() != null }
        val ask = shadowOf(teams).nextStartedActivityForResult
        assertEquals(4672, ask.requestCode)
        while (shadowOf(app).nextStartedActivity != null) Unit
        // Robolectric does not run the for-result activity itself, so the details form is built
        // from the requested intent.
        val a = org.robolectric.Robolectric.buildActivity(SignupInfoActivity::class.java, ask.intent).setup().get()
        waitFor("rows") { a.listInfo.size == 15 }
        fill(a, member)
        click(a.findViewById(R.id.textNext))
        waitFor("finished") { a.isFinishing }
        // Feeding the form's result back to the team list retries the join, which opens checkout
        // with type join_team and the new order's number.
        shadowOf(teams).receiveResult(ask.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        waitFor("checkout") { shadowOf(teams).peekNextStartedActivity() != null }
        val checkout = next(teams, CheckoutActivity::class.java)
        assertEquals("join_team", checkout.intent.getStringExtra("type"))
        assertEquals(state.orders.single()["order_number"], checkout.intent.getStringExtra("orderNumber"))
    }
}
