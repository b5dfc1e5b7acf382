/*
 * Drives the running screen, its saved records, a record's detail and the rank screens end to end
 * under Robolectric, with the shared state and the start/click/next/waitFor helpers from AppTest.
 * One group of helpers builds a run's inputs: runner() signs in a 60 kg user, adds a step detector
 * and binds the running service; fix() and steps() feed GPS fixes and step events; pass() lets
 * real wall-clock time go by. Run tests first grant permissions and tap start, then feed fixes and
 * read the views, the map's markers and polylines, and the entry in state.runs. Record and rank
 * tests instead seed runs through saveRun, which posts to the backend, and read list rows and
 * totals.
 */
package com.belsara.klubrun

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.MainActivity
import com.belsara.klubrun.activity.RankActivity
import com.belsara.klubrun.activity.RunRecordActivity
import com.belsara.klubrun.activity.RunRecordDetailActivity
import com.belsara.klubrun.activity.RunningActivity
import com.belsara.klubrun.activity.TeamRankActivity
import com.belsara.klubrun.fragment.RankFragment
import com.belsara.klubrun.fragment.RunRecordFragment
import com.belsara.klubrun.service.RunningService
import com.belsara.klubrun.viewmodel.RunningViewModel
import com.belsara.tool.TimeUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDateTime

/** Running (J44/J45), run records (J46), a record's detail (J47) and the ranks (J48). */
class RunTest : AppTest() {
    /**
     * Mobile of the signed-in runner; saveRun and the rank checks set it against the other
     * mobiles.
     */
    private val me = "13800000001"
    /**
     * A getter, so the service is looked up again on each use rather than held from construction.
     */
    private val lm get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sm get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /** What the screens ask for on this Android: background location is not asked with the others. */
    private val perms = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACTIVITY_RECOGNITION)

    /** A runner of 60 kg with a complete profile, signed in; the phone has a step detector. */
    private fun runner() {
        // The weight of 60 feeds the calorie figure the first test checks: 60 × 105 / 800 = 7.875,
        // shown as "7".
        state.addUser(me, "123456").putAll(mapOf("is_valid" to 1, "weight" to 60))
        signIn()
        // Registered so that getDefaultSensor(TYPE_STEP_DETECTOR) in steps() finds a sensor and
        // the screen has one to listen to.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR))
        // Robolectric runs no services: bind RunningActivity's intent to a created RunningService, as the system would.
        val service = Robolectric.buildService(RunningService::class.java).create().get()
        // Any bind to this intent now gets the created service's binder from onBind, so the
        // activity's connection receives a live service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, RunningService::class.java),
            ComponentName(app, RunningService::class.java), service.onBind(Intent()))
    }

    /** A started run (permissions granted): the screen the test then drives. */
    private fun running(): RunningActivity {
        runner()
        // Granted before the screen opens, so tapping start runs at once and raises no permission
        // request for the test to answer.
        shadowOf(app).grantPermissions(*perms)
        return start<RunningActivity>().also { click(it.findViewById(R.id.llStart)) }
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Dividing by 111195.08, about the metres in one degree of latitude, turns metres north of
     * 30.0 into degrees; lat(35.0) is 30.0 plus about 0.000315.
     */
    private fun lat(north: Double) = 30.0 + north / 111195.08

    /** A GPS fix [north] metres north of the start, through LocationManager to the AMap location stand-in (2 s apart). */
    private fun fix(north: Double) {
        // Advancing the looper clock by 2 s first puts consecutive fixes 2 s apart, the gap the
        // track filter's speed check measures against.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat(north); longitude = 120.0; time = System.currentTimeMillis()
            // Both times are taken at the moment of the call, so each fix is current when it
            // arrives.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Runs the location callback and any UI update it posts before the helper returns, so
        // assertions after fix() see its effect.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each event carries the value 1, so steps(n) delivers n separate step detections.
     */
    private fun steps(n: Int) = repeat(n) {
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)).setValues(floatArrayOf(1f)).build())
    }

    /** The system's answer to the screen's pending permission request. */
    private fun answer(a: Activity, grant: Boolean) {
        // Granting first means the permission state matches the result delivered below when the
        // screen checks it.
        if (grant) shadowOf(app).grantPermissions(*perms)
        // Answers the permission request the screen started for a result, with the extras the
        // platform's permission screen returns: the names, and 0 (granted) or -1 (denied) for
        // each.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(perms.size) { if (grant) 0 else -1 }))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Whether a screen was asked to start that matches [what] (permission requests come in between). */
    private fun started(what: (Intent) -> Boolean) = generateSequence { shadowOf(app).nextStartedActivity }.any(what)

    /** Real seconds pass: the run's timer and its speed check (10 m per second) read the wall clock. */
    private fun pass(seconds: Double) {
        // The end time is fixed before waiting, and the timeout adds 5 s of slack; pass(1.5), for
        // example, waits until 1500 ms have passed, with a 6500 ms limit.
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        waitFor(timeoutMs = (seconds * 1000).toLong() + 5000) { System.currentTimeMillis() >= end }
    }

    /**
     * Full run: fixes at -35 and 0 m are dropped, 35 m starts the track, a pause ignores 2 steps
     * and a fix at 500 m, and after resume the two fixes at 70 m are dropped before 105 m is kept;
     * the saved record and its detail must match what the screen showed.
     */
    @Test
    fun runFromHomeIsTrackedPausedResumedAndSaved() {
        runner()
        val main = start<MainActivity>()
        click(main.findViewById<RecyclerView>(R.id.recyclerItem).getChildAt(0)) // 跑步打卡
        val run = next(main, RunningActivity::class.java)
        val startButton = run.findViewById<View>(R.id.llStart)
        click(startButton)
        assertEquals(perms.toList(), shadowOf(run).lastRequestedPermission.requestedPermissions.toList())
        answer(run, true)
        assertEquals("暂停", text(run, R.id.textStart))
        click(run.findViewById(R.id.llLocation))
        assertEquals(View.VISIBLE, run.findViewById<View>(R.id.frameMap).visibility)
        click(run.findViewById(R.id.imgClose))
        assertEquals(View.GONE, run.findViewById<View>(R.id.frameMap).visibility)

        // The first two fixes after every start or resume are dropped, so the first kept fix, and
        // with it the only marker, is at 35 m.
        fix(-35.0); fix(0.0) // the first two fixes of each start are dropped
        steps(3)
        pass(4.0); fix(35.0)
        pass(4.0); fix(70.0)
        assertEquals("0.07", text(run, R.id.textDistance))
        val map = run.aMap!!
        click(startButton) // pause: time, steps and fixes stop counting
        assertEquals("继续", text(run, R.id.textStart))
        val pausedAt = text(run, R.id.textUserTime)
        val lines = map.polylines.size
        // Sent while paused: these steps are not counted, since step_count ends at 3 + 2 = 5, and
        // the fix draws no line.
        steps(2); fix(500.0)
        pass(1.5)
        assertEquals(pausedAt, text(run, R.id.textUserTime))
        assertEquals(lines, map.polylines.size)
        click(startButton) // resume: a new segment, two fixes dropped again
        fix(70.0); fix(70.0)
        steps(2)
        pass(4.0); fix(105.0)
        assertEquals("0.11", text(run, R.id.textDistance))
        assertEquals("7", text(run, R.id.textKcal)) // 60 kg × 105 m / 800
        val pace = text(run, R.id.textPace) // seconds per km as m's''
        // Folds "hh:mm:ss" into seconds: "00:00:12" gives 0, then 0, then 12.
        val secs = text(run, R.id.textUserTime).split(":").fold(0) { t, x -> t * 60 + x.toInt() }
        // Pace is elapsed seconds per km, over 0.105 km here; 12 s gives round(114.29) = 114,
        // shown as "1'54''". Trying secs - 1 too allows for the timer ticking between the pace
        // update and this read.
        assertTrue(listOf(secs, secs - 1).map { Math.round(it / 0.105).toInt() }.any { pace == "${it / 60}'${it % 60}''" })
        // A resume adds no marker; the only one stays at the run's first kept fix.
        assertEquals(listOf(lat(35.0)), map.markers.map { it.position.latitude })
        assertEquals(listOf(lat(105.0)), map.polylines.last().points.map { it.latitude })

        click(run.findViewById(R.id.llStop))
        val dialog = latestDialog()
        assertEquals("保存本次跑步记录吗？", dialog.findViewById<TextView>(R.id.riceInfo).text.toString())
        click(dialog.findViewById(R.id.riceOk))
        // The save goes through the backend, so the screen finishes only after the reply comes
        // back.
        waitFor("saved") { run.isFinishing }
        val saved = state.runs.single()
        val metres = saved["distance"] as Int
        assertEquals(105.0, metres.toDouble(), 1.0)
        assertEquals(text(run, R.id.textUserTime), TimeUtils.sToHMs(saved["second"] as Int))
        assertTrue(saved["second"] as Int >= 11) // about 12 s running, 1.5 s paused
        assertEquals(pace, saved["speed"])
        assertEquals("7", saved["consume_quantity"])
        assertEquals("5", saved["step_count"])
        assertEquals("0", saved["step_speed"]) // under a minute
        // Step length is distance over steps, about 105 / 5 = 21, compared within 0.5.
        assertEquals(metres / 5.0, (saved["step_length"] as String).toDouble(), 0.5)
        @Suppress("UNCHECKED_CAST")
        val items = saved["items"] as List<List<Map<String, Double>>>
        // one list per segment; the start point is stored with its marker and again as the first kept fix
        assertEquals(listOf(listOf(lat(35.0), lat(35.0), lat(70.0)), listOf(lat(105.0))), items.map { s -> s.map { it["lat"] } })

        // After saving, the screen opens the saved record's detail.
        val detail = next(run, RunRecordDetailActivity::class.java)
        assertEquals(TimeUtils.sToHMs(saved["second"] as Int), text(detail, R.id.textTime))
        assertEquals(pace, text(detail, R.id.textSpeed))
        assertEquals("5", text(detail, R.id.textStepCount))
    }

    /**
     * Stopping with no distance offers to go on; OK keeps running, back brings the same dialog up
     * again, and cancel ends the run with nothing saved.
     */
    @Test
    fun tooShortRunOffersToGoOnOrEndWithoutSaving() {
        runner()
        shadowOf(app).grantPermissions(*perms)
        val untouched = start<RunningActivity>()
        // The stop button stays hidden until a run has started.
        assertEquals(View.GONE, untouched.findViewById<View>(R.id.llStop).visibility)
        untouched.onBackPressed() // nothing recorded: leaves at once
        assertTrue(untouched.isFinishing)

        val run = start<RunningActivity>()
        click(run.findViewById(R.id.llStart))
        click(run.findViewById(R.id.llStop))
        val dialog = latestDialog()
        assertEquals("运动距离太短无法保存，继续跑步吗？", dialog.findViewById<TextView>(R.id.riceInfo).text.toString())
        click(dialog.findViewById(R.id.riceOk)) // 继续跑步
        assertFalse(dialog.isShowing)
        assertEquals("暂停", text(run, R.id.textStart))
        run.onBackPressed()
        assertTrue(dialog.isShowing)
        click(dialog.findViewById(R.id.riceCancel)) // 确认结束
        assertTrue(run.isFinishing)
        assertTrue(state.runs.isEmpty())
    }

    /**
     * A fix that needs more than 10 m/s from the last kept one is held until the next fix decides
     * it. 5000 m in 2 s is held, then dropped because 10 m is reachable from the start; 40 m in 2
     * s (20 m/s) is held, then kept once 60 m lies 10 m beyond it.
     */
    @Test
    fun trackFilterDropsALoneJumpAndKeepsAConfirmedOne() {
        val run = running()
        fix(0.0); fix(0.0); fix(0.0) // two dropped, then the start
        fix(5000.0) // a jump no runner makes in 2 s: held
        fix(10.0) // reachable from the start: the jump is dropped
        assertEquals("0.0", text(run, R.id.textDistance)) // the speed check adds neither 5 km leg
        fix(50.0) // 40 m in 2 s: held
        fix(60.0) // confirms it: both kept
        // single() holds because a run without a pause has one segment; the start point appears
        // twice, once stored with its marker and once as the first kept fix.
        val kept = run.points.single().map { it.latitude }
        assertEquals(listOf(0.0, 0.0, 10.0, 50.0, 60.0).map { lat(it) }, kept)
        assertEquals(listOf(lat(0.0)), run.aMap!!.markers.map { it.position.latitude })
        assertEquals(kept, run.aMap!!.polylines.last().points.map { it.latitude })
    }

    /**
     * A refusal shows the permission dialog, and OK asks again. With location switched off,
     * granting still leaves the run unstarted; OK opens the location settings and cancel closes
     * the screen.
     */
    @Test
    fun deniedLocationOrGpsOffKeepTheRunFromStarting() {
        runner()
        val run = start<RunningActivity>()
        click(run.findViewById(R.id.llStart))
        answer(run, false)
        val denied = latestDialog()
        assertTrue(denied.findViewById<TextView>(R.id.riceInfo).text.startsWith("您必须给予权限"))
        click(denied.findViewById(R.id.riceOk)) // asks again
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false) // location off
        answer(run, true)
        val gps = latestDialog()
        assertEquals("请先开启位置服务再使用该功能", gps.findViewById<TextView>(R.id.riceInfo).text.toString())
        assertEquals("开始", text(run, R.id.textStart))
        click(gps.findViewById(R.id.riceOk))
        // Drains the queue of started screens, skipping the permission requests queued in between,
        // to find the settings intent.
        assertTrue(started { it.action == Settings.ACTION_LOCATION_SOURCE_SETTINGS })
        click(gps.findViewById(R.id.riceCancel))
        assertTrue(run.isFinishing)
    }

    /**
     * Both providers are switched off; the pause arrives asynchronously, so the test waits for the
     * button text to change.
     */
    @Test
    fun switchingLocationOffMidRunPausesIt() {
        val run = running()
        assertEquals("暂停", text(run, R.id.textStart))
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        waitFor("paused") { text(run, R.id.textStart) == "继续" }
    }

    // ---- records (J46), record detail (J47), ranks (J48): runs saved through the backend

    /** A run saved by the runner with this mobile (profile complete, in Hangzhou); returns its id. */
    private fun saveRun(mobile: String, metres: Int, seconds: Int = 600, track: String = "[[{\"lat\":30.0,\"lon\":120.0}]]"): Int {
        (state.user(mobile) ?: state.addUser(mobile, "123456")).putAll(mapOf("is_valid" to 1, "adcode" to "330100"))
        // The user is created if missing and marked valid in city 330100; the default track is one
        // segment with one point.
        post("submit-run-record", "access_token" to state.tokenFor(mobile), "second" to seconds, "distance" to metres,
            "speed" to "5'0''", "items" to track, "consume_quantity" to 180, "step_count" to 1500, "step_speed" to 150,
            "step_length" to "0.76", "start_at" to "2026-12-01 07:30:00")
        // Reads the newest entry in state.runs as this run's id.
        return state.runs.last()["id"] as Int
    }

    /**
     * Moves a run's created_at back one year, so no week, month or year view includes it;
     * nanoseconds are cut and the ISO 'T' becomes a space.
     */
    private fun lastYear(id: Int) = state.runs.first { it["id"] == id }.put("created_at", LocalDateTime.now().minusYears(1).withNano(0).toString().replace('T', ' '))

    private fun list(page: View): RecyclerView = page.findViewById(R.id.recycler)

    private fun rows(page: View, n: Int): List<List<String>> {
        // Waits for exactly n laid-out rows, then reads each row's texts.
        waitFor("$n rows") { list(page).childCount == n }
        return (0 until n).map { texts(list(page).getChildAt(it)) }
    }

    /**
     * Distance, run count and total time, in that order, from a records page.
     */
    private fun totals(page: View) = listOf(R.id.textDistance, R.id.textCompleteNum, R.id.textUserTime).map { page.findViewById<TextView>(it).text.toString() }

    /**
     * Day tab: two rows newest first, 5.0 km with 1500 s = 00:25:00. Totals: 3 + 5 = 8.0 km, 2
     * runs, 900 + 1500 = 2400 s = 00:40:00. The year tab (index 3) shows the same totals, so the
     * year-old run and the other runner's run are left out.
     */
    @Test
    fun ownRecordsFromMineByDayAndYearWithTotals() {
        signIn()
        saveRun(me, 3000, 900)
        saveRun(me, 5000, 1500)
        lastYear(saveRun(me, 7000, 2100)) // in no tab
        saveRun("13800000002", 9000) // another runner's
        val main = start<MainActivity>()
        click(main.findViewById(R.id.constraintRun))
        val records = next(main, RunRecordActivity::class.java)
        assertEquals(0, records.findViewById<ViewPager>(R.id.viewPager).currentItem)
        val day = records.fragmentList[0].requireView()
        assertEquals(listOf("5.0", "00:25:00    5'0''"), rows(day, 2)[0].drop(1)) // newest first
        assertEquals(listOf("8.0", "2", "00:40:00"), totals(day))
        assertEquals(listOf("8.0", "2", "00:40:00"), totals(records.fragmentList[3].requireView())) // 年
        // The second row is the older 3.0 km run, and tapping it opens its detail.
        click(list(day).getChildAt(1))
        assertEquals("3.0", text(next(records, RunRecordDetailActivity::class.java), R.id.textDistance))
    }

    /**
     * Twelve runs of 1000 m and 600 s each: the first page holds 10, load more reaches 12, and
     * refresh starts again at 10. Totals cover all 12 runs, not only the loaded page: 12.0 km and
     * 12 × 600 = 7200 s = 02:00:00.
     */
    @Test
    fun recordsLoadTenAtATimeAndRefreshStartsOver() {
        signIn()
        repeat(12) { saveRun(me, 1000) }
        val page = start<RunRecordActivity>().fragmentList[0] as RunRecordFragment
        waitFor("page 1") { page.list.size == 10 }
        page.requireView().findViewById<SmartRefreshLayout>(R.id.refresh).autoLoadMore()
        waitFor("page 2") { page.list.size == 12 }
        page.requireView().findViewById<SmartRefreshLayout>(R.id.refresh).autoRefresh()
        waitFor("page 1 again") { page.list.size == 10 }
        assertEquals(listOf("12.0", "12", "02:00:00"), totals(page.requireView()))
        // A second records screen is set up and torn down while the state lock is held.
        synchronized(state) { Robolectric.buildActivity(RunRecordActivity::class.java).setup().pause().stop().destroy() } // left before the server answers
        // Lets any pending work run to its end after the lock is released.
        settle()
    }

    /**
     * The ViewModel comes from its own store, so store.clear() clears it. A second start() half a
     * second later must not add a second counter: after 3.5 s the count is at most 3, and after
     * clearing it stays fixed for 1.5 s.
     */
    @Test
    fun runTimerCountsOnceASecondAndStopsWithItsScreen() {
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[RunningViewModel::class.java]
        vm.start()
        pass(0.5)
        vm.start() // again, as the screen's observer does when it is created anew
        pass(3.0)
        assertTrue(vm.liveTime.value!! <= 3)
        store.clear()
        val stopped = vm.liveTime.value
        pass(1.5)
        assertEquals(stopped, vm.liveTime.value)
    }

    /**
     * Opens a saved record through the deep link. The track has four segments, two of them empty;
     * markers go on the first and the last point, and only the non-empty segments are drawn.
     * Sharing from the toolbar sends a chooser whose inner intent carries the distance, time, pace
     * and the link.
     */
    @Test
    fun deepLinkShowsTheRecordWithItsTrackAndShares() {
        signIn()
        shadowOf(app).grantPermissions(*perms)
        waitFor("device token") { app.deviceToken.isNotEmpty() }
        val id = saveRun(me, 3000, 600, "[[{\"lat\":30.0,\"lon\":120.0},{\"lat\":30.01,\"lon\":120.0}],[],[{\"lat\":30.02,\"lon\":120.0},{\"lat\":30.03,\"lon\":120.01}],[]]")
        val detail = start<RunRecordDetailActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("klubrunforhtml://klubrunrecorddetail?id=$id")))
        waitFor("record") { text(detail, R.id.textDistance) == "3.0" }
        // A stored step length of "0.76" is shown as "0.8".
        assertEquals(listOf("跑友0001", "2026-12-01 07:30:00", "00:10:00", "5'0''", "180", "1500", "150", "0.8"),
            listOf(R.id.textUserName, R.id.textDate, R.id.textTime, R.id.textSpeed, R.id.textKcal, R.id.textStepCount,
                R.id.textStepSpeed, R.id.textStepLength).map { text(detail, it) })
        val map = detail.aMap!!
        assertEquals(listOf(30.0 to 120.0, 30.03 to 120.01), map.markers.map { it.position.latitude to it.position.longitude })
        assertEquals(listOf(listOf(30.0, 30.01), listOf(30.02, 30.03)), map.polylines.map { l -> l.points.map { it.latitude } }.filter { it.isNotEmpty() })

        share(detail)
        val share = latestDialog()
        assertTrue(share.isShowing)
        // Picks the third share target in the dialog's list.
        click(share.findViewById<RecyclerView>(R.id.recycler).getChildAt(2)) // 微信好友
        val sent = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("我用KlubRun跑了3.0公里", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("用时：00:10:00\n配速：5'0''\n\nklubrunforhtml://klubrunrecorddetail?id=$id", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    private fun share(detail: Activity) {
        val toolbar = detail.findViewById<ViewGroup>(R.id.toolbar)
        // Finds the toolbar's TextView reading "分享" among its direct children; first() throws if
        // there is none.
        click((0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is TextView && it.text == "分享" })
    }

    /**
     * Without a signed-in user the link shows a toast, closes and opens the launcher. Once signed
     * in, id 1 is unknown because no run was saved, so a toast shows, sharing does nothing and the
     * screen stays open.
     */
    @Test
    fun deepLinkNeedsASignedInUserAndAKnownRecord() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("klubrunforhtml://klubrunrecorddetail?id=1"))
        val out = start<RunRecordDetailActivity>(link)
        assertTrue(ShadowToast.showedToast("请先登录"))
        assertTrue(out.isFinishing)
        assertTrue(started { it.component?.className == LauncherActivity::class.java.name })

        signIn()
        waitFor("device token") { app.deviceToken.isNotEmpty() }
        val unknown = start<RunRecordDetailActivity>(link)
        waitFor("answer") { toast() == "记录不存在" }
        share(unknown) // nothing to share yet
        assertFalse(unknown.isFinishing)
    }

    /**
     * Member ranks for the week list 8000, 4000, 3000 and 2000 m, highest first. The 20000 m run
     * is a year old and the 9000 m runner is in another city (adcode changed after the run was
     * saved), so both are left out. The team month row adds the captain's and the member's runs:
     * 2000 + 4000 = 6.00 km over 2 runs.
     */
    @Test
    fun ranksFromHomeByMemberAndTeamAndATeamsOwnRanking() {
        signIn()
        saveRun(me, 3000)
        lastYear(saveRun(me, 20000)) // in no period
        saveRun("13800000002", 8000)
        val team = state.addCaptain("13800000003", "飞人队", "330100")
        saveRun("13800000003", 2000)
        state.addUser("13800000004", "123456").putAll(mapOf("user_type" to 2, "team_id" to team["id"]))
        saveRun("13800000004", 4000)
        saveRun("13800000005", 9000)
        state.user("13800000005")!!["adcode"] = "110100" // another city
        val main = start<MainActivity>()
        click(main.findViewById<RecyclerView>(R.id.recyclerItem).getChildAt(1)) // 排行榜
        val rank = next(main, RankActivity::class.java)
        val members = (rank.listFragments[0] as RankFragment).fragmentList
        // Joins a rank row's name column with its distance/count column.
        fun row(r: List<String>) = r[1] + " " + r[3] // name, distance/count
        assertEquals(listOf("跑友0002 8.00km/1次活动", "跑友0004 4.00km/1次活动", "跑友0001 3.00km/1次活动", "跑友0003 2.00km/1次活动"),
            rows(members[0].requireView(), 4).map(::row))

        click(rank.findViewById(R.id.textTeam))
        val teams = rank.listFragments[1] as RankFragment
        // The tab strip is the pager tab's first child; its second child is the month tab.
        val strip = teams.requireView().findViewById<ViewGroup>(R.id.mPagerTab).getChildAt(0) as ViewGroup
        click(strip.getChildAt(1)) // 月
        val month = teams.fragmentList[1].requireView()
        assertEquals(listOf("飞人队 6.00km/2次活动"), rows(month, 1).map(::row))
        click(list(month).getChildAt(0))
        val teamRank = next(rank, TeamRankActivity::class.java)
        assertEquals("飞人队的排行榜", teamRank.findViewById<Toolbar>(R.id.toolbar).title)
        // The team's own ranking opens on the same period tab (index 1) that was showing.
        assertEquals(1, teamRank.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals(listOf("跑友0004 4.00km/1次活动", "跑友0003 2.00km/1次活动"), rows(teamRank.fragmentList[1].requireView(), 2).map(::row))

        // Tapping the top member opens that runner's records on tab 1, with totals for the one
        // 8000 m run at the default 600 s.
        click(list(members[0].requireView()).getChildAt(0)) // another runner's records, this week
        val theirs = next(rank, RunRecordActivity::class.java)
        assertEquals("跑友0002的跑步记录", theirs.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(1, theirs.findViewById<ViewPager>(R.id.viewPager).currentItem)
        rows(theirs.fragmentList[1].requireView(), 1)
        assertEquals(listOf("8.0", "1", "00:10:00"), totals(theirs.fragmentList[1].requireView()))
    }
}
