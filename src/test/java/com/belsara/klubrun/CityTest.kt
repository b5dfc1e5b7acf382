/*
 * Robolectric tests for the city picker: drilling from province to city to district, stepping back
 * a level, the search box over the current level, and the current-location row in its locating,
 * located, failed and not-open states. Rows are read from the RecyclerView inside the
 * IndexableLayout, and only rows with a click listener count as city names. The companion helpers
 * build GetLocationService from the start request the screens record, then feed it a geocoded fix
 * through the shadow LocationManager. Each location test must call locationService() after the
 * picker starts, because the request exists only once a screen asks for it.
 */
package com.belsara.klubrun

import android.app.Activity
import android.app.Dialog
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belsara.klubrun.activity.CityListActivity
import com.belsara.klubrun.activity.MainActivity
import com.belsara.klubrun.service.GetLocationService
import me.yokeyword.indexablerv.IndexableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** J13 city picker with its search; J14 location states as the picker shows them. */
class CityTest : AppTest() {
    companion object {
        fun latestDialogOrNull(): Dialog? = ShadowDialog.getLatestDialog()

        /** Creates the location service the screens asked for, as the system does on the first start (later starts reach the same one). */
        fun locationService(): GetLocationService {
            // Robolectric only records service start requests, so the service is built here from
            // the first recorded intent.
            val app = MyApplication.instance
            val intent = shadowOf(app).nextStartedService ?: throw AssertionError("location service not started")
            // Drains every later start request so that a check like nextStartedService in the
            // failure test sees only requests made after this point.
            while (shadowOf(app).nextStartedService != null) Unit
            return Robolectric.buildService(GetLocationService::class.java, intent).create().get()
        }

        /** A device fix at a place the geocoder names; the AMap stand-in takes adCode from the address's postal code. */
        fun fix(service: GetLocationService, adcode: String, province: String, city: String, district: String) {
            // The geocoder answer is set before the fix is simulated, so reverse geocoding of the
            // fix returns this province, city and district.
            shadowOf(service.mLocationClient.geocoder).setFromLocation(listOf(Address(Locale.CHINA).apply {
                adminArea = province; locality = city; subLocality = district; postalCode = adcode
            }))
            // Time and elapsedRealtimeNanos are set to now so the fix is current when the service
            // receives it.
            val at = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 30.25; longitude = 120.15; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            shadowOf(MyApplication.instance.getSystemService(LocationManager::class.java)).simulateLocation(at)
        }
    }

    /**
     * Assumes the RecyclerView is the IndexableLayout's first child.
     */
    private fun rows(a: CityListActivity): RecyclerView = a.findViewById<IndexableLayout>(R.id.indexAbleLayout).getChildAt(0) as RecyclerView

    /** The city names the list shows (content rows, not index letters). */
    private fun shown(a: CityListActivity): List<String> = rows(a).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.hasOnClickListeners() }.map { texts(it)[0] }
    }

    /**
     * Compares the whole list in order, so a check also fails on extra, missing or reordered rows.
     */
    private fun waitShown(a: CityListActivity, names: List<String>) = waitFor("shown $names") { shown(a) == names }

    private fun tap(a: CityListActivity, name: String) {
        val rv = rows(a)
        // Matches a row whose only text is the name; it throws if that row is not laid out yet, so
        // callers wait with waitShown first.
        click((0 until rv.childCount).map { rv.getChildAt(it) }.first { it.hasOnClickListeners() && texts(it) == listOf(name) })
    }

    private fun pickerFromHome(): Pair<MainActivity, CityListActivity> {
        val main = start<MainActivity>()
        waitFor("home") { main.homeFragment.view != null }
        click(main.homeFragment.requireView().findViewById(R.id.textCity))
        val picker = next(main, CityListActivity::class.java)
        // The top level lists these four provinces in this order, and each drill-down test starts
        // from it.
        waitShown(picker, listOf("北京市", "广东省", "上海市", "浙江省"))
        return main to picker
    }

    @Test
    fun drillDownFromHomeToADistrictSetsTheUsersCity() {
        // An activity in 330100 lets the home list show exactly one item once the city changes
        // away from 310100.
        state.addActivity("330100", "西湖夜跑")
        signIn(adcode = "310100")
        val (main, picker) = pickerFromHome()
        tap(picker, "浙江省")
        waitShown(picker, listOf("杭州市", "宁波市"))
        tap(picker, "杭州市")
        waitShown(picker, listOf("滨江区", "上城区", "西湖区"))
        tap(picker, "西湖区")
        waitFor("picked") { picker.isFinishing }
        assertEquals("330100", state.user("13800000001")!!["adcode"])
        assertEquals("杭州市", app.user!!.cityConfig.name)
        assertEquals("330100", app.userInfoFromLocal!!.adcode)
        // The picker's result is delivered to MainActivity by hand; the home screen shows the new
        // city and its activity even with RESULT_CANCELED.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        val home = main.homeFragment.requireView()
        waitFor("home reloaded") {
            home.findViewById<TextView>(R.id.textCity).text == "杭州市" && home.findViewById<RecyclerView>(R.id.recyclerActive).adapter!!.itemCount == 1
        }
    }

    @Test
    fun backPopsOneLevelThenLeaves() {
        signIn()
        val picker = start<CityListActivity>()
        waitShown(picker, listOf("北京市", "广东省", "上海市", "浙江省"))
        tap(picker, "广东省")
        waitShown(picker, listOf("广州市", "深圳市"))
        tap(picker, "深圳市")
        waitShown(picker, listOf("福田区", "南山区"))
        // Each back press goes up one level: district, then city, then the top level, and only the
        // third press finishes the picker.
        picker.onBackPressed()
        waitShown(picker, listOf("广州市", "深圳市"))
        picker.onBackPressed()
        waitShown(picker, listOf("北京市", "广东省", "上海市", "浙江省"))
        assertFalse(picker.isFinishing)
        picker.onBackPressed()
        assertTrue(picker.isFinishing)
    }

    @Test
    fun searchShowsMatchesOfTheLevelAndATapDrillsDown() {
        signIn()
        val picker = start<CityListActivity>()
        waitShown(picker, listOf("北京市", "广东省", "上海市", "浙江省"))
        val search = picker.findViewById<EditText>(R.id.editSearch)
        val results = picker.findViewById<ListView>(R.id.listCitySearch)
        // A one-character query matches 北京市 at the top level; while results show, the index list
        // is INVISIBLE rather than GONE.
        search.setText("京")
        waitFor("results") { results.isShown && results.childCount == 1 }
        assertEquals(View.INVISIBLE, picker.findViewById<View>(R.id.indexAbleLayout).visibility)
        assertEquals(listOf("北京市"), texts(results))
        search.setText("无此地")
        // With no match the list is empty and the separate empty-state view is shown instead.
        waitFor("no results") { results.count == 0 }
        assertTrue(picker.findViewById<View>(R.id.textCitySearchEmpty).isShown)
        search.setText("浙江")
        waitFor("results") { results.childCount == 1 }
        // Tapping a province result drills into it just as tapping the row does.
        results.performItemClick(results.getChildAt(0), 0, 0)
        waitShown(picker, listOf("杭州市", "宁波市"))
        // A whitespace-only query counts as empty: results hide and the index list becomes VISIBLE
        // again.
        search.setText("  ")
        waitFor("hidden") { !results.isShown }
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.indexAbleLayout).visibility)
    }

    @Test
    fun currentLocationIsLocatedThenChosen() {
        signIn(adcode = "330100")
        val picker = start<CityListActivity>()
        val service = locationService()
        // Status 0 is the locating state; the row reads 定位中 until a fix arrives.
        waitFor("locating") { app.liveLocation.value?.status == 0 }
        val now = picker.findViewById<TextView>(R.id.textNowLocation)
        assertEquals("定位中", now.text.toString())
        fix(service, "440106", "广东省", "广州市", "天河区")
        // The located text joins province, city and district with no separator.
        waitFor("located") { now.text == "广东省广州市天河区" }
        click(now)
        waitFor("picked") { picker.isFinishing }
        // The district code 440106 from the fix is stored as the city code 440100, the same
        // city-level rule as a manual pick.
        assertEquals("440100", state.user("13800000001")!!["adcode"])
        assertEquals("广州市", app.user!!.cityConfig.name)
    }

    @Test
    fun locationFailureShowsAndATapAsksForLocationAgain() {
        signIn()
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // With both providers off no fix can arrive, so the service reports status -1 and the row
        // reads 定位失败.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val picker = start<CityListActivity>()
        locationService()
        val now = picker.findViewById<TextView>(R.id.textNowLocation)
        waitFor("failed") { now.text == "定位失败" && app.liveLocation.value?.status == -1 }
        click(now)
        // Tapping the failed row starts the location service again instead of picking;
        // locationService() drained the earlier requests, so this is the tap's request.
        assertEquals(GetLocationService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        assertFalse(picker.isFinishing)
    }

    @Test
    fun locatedCityThatIsNotOpenIsRefused() {
        signIn(adcode = "330100")
        val picker = start<CityListActivity>()
        // 四川省 is not among the picker's provinces, so the located city is refused.
        fix(locationService(), "510104", "四川省", "成都市", "锦江区")
        val now = picker.findViewById<TextView>(R.id.textNowLocation)
        waitFor("located") { now.text == "四川省成都市锦江区" }
        click(now)
        // The user's adcode stays 330100 and the picker stays open.
        waitFor("refused") { toast() == "该城市暂未开通" }
        assertFalse(picker.isFinishing)
        assertEquals("330100", app.user!!.adcode)
    }
}
