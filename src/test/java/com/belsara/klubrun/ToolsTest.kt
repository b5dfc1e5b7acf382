/*
 * Tests the parts without screens: PullGPXUtils parsing of GPX bounds and points,
 * SearchRecordManager history kept across new instances, TextUtils.getImgUrl joining of image
 * paths, and exact decimal sums in Arith.
 */
package com.belsara.klubrun

import com.belsara.klubrun.gpx.PullGPXUtils
import com.belsara.klubrun.manager.SearchRecordManager
import com.belsara.tool.Arith
import com.belsara.tool.TextUtils
import org.junit.Assert.assertEquals
import org.junit.Test

/** The jobs that live in the parts without screens: GPX parsing and the search history, and the rules they rest on. */
class ToolsTest : AppTest() {

    @Test
    fun parsesTheBoundsAndEveryTrackAndRoutePointInOrder() {
        val gpx = """<?xml version="1.0" encoding="UTF-8"?>
            <gpx version="1.1"><metadata><bounds minlat="30.1" minlon="120.1" maxlat="30.3" maxlon="120.3"/></metadata>
            <trk><trkseg><trkpt lat="30.1" lon="120.1"><ele>5</ele></trkpt><trkpt lat="30.2" lon="120.2"/></trkseg></trk>
            <rte><rtept lat="30.3" lon="120.3"/></rte></gpx>"""
        // The bounds come back as strings. Track points and route points end up in one list in
        // document order, and the ele child does not affect the point.
        val model = PullGPXUtils.pull2xml(gpx.byteInputStream())
        assertEquals(listOf("30.1", "120.1", "30.3", "120.3"), model.bounds.run { listOf(minlat, minlon, maxlat, maxlon) })
        assertEquals(listOf("30.1/120.1", "30.2/120.2", "30.3/120.3"), model.points.map { "${it.lat}/${it.lon}" })
    }

    @Test
    fun searchHistoryKeepsTheNewestFirstWithoutDuplicatesAcrossStartsAndClears() {
        // Clearing the singleton makes the next access build a fresh manager that loads the stored
        // history, like a new start of the app.
        SearchRecordManager.instance = null
        val records = SearchRecordManager.instance!!
        // Adding 10公里, 夜跑, 10公里 gives [10公里, 夜跑]: the repeated key is kept once, at the front.
        for (key in listOf("10公里", "夜跑", "10公里")) records.add(key) // in one turn
        assertEquals(listOf("10公里", "夜跑"), records.liveSearchRecord.value)
        SearchRecordManager.instance = null
        val again = SearchRecordManager.instance!!
        assertEquals(listOf("10公里", "夜跑"), again.liveSearchRecord.value)
        // The old instance adds 马拉松, and a manager made right after lists it first, so the add is
        // stored at once.
        again.add("马拉松") // at once after a start
        SearchRecordManager.instance = null
        assertEquals(listOf("马拉松", "10公里", "夜跑"), SearchRecordManager.instance!!.liveSearchRecord.value)
        // The clear is applied later, so both the old instance and a fresh one are awaited until
        // they read an empty list.
        again.clear()
        waitFor { again.liveSearchRecord.value!!.isEmpty() }
        SearchRecordManager.instance = null
        waitFor { SearchRecordManager.instance!!.liveSearchRecord.value == listOf<String>() }
    }

    @Test
    fun imageUrlsJoinRelativePathsToTheBaseAndKeepAbsoluteOnes() {
        // A leading slash on the path or not, the result has one slash between base and path.
        assertEquals("http://127.0.0.1:18765/uploads/a.png", TextUtils.getImgUrl("http://127.0.0.1:18765/", "uploads/a.png"))
        assertEquals("http://127.0.0.1:18765/uploads/a.png", TextUtils.getImgUrl("http://127.0.0.1:18765/", "/uploads/a.png"))
        // An absolute URL is returned unchanged, and an empty path gives an empty string.
        assertEquals("http://h/x.png", TextUtils.getImgUrl("https://base.example/", "http://h/x.png"))
        assertEquals("", TextUtils.getImgUrl("https://base.example/", ""))
    }

    @Test
    fun arithIsExactInDecimal() {
        // The delta is 0.0, so the results must be exact; plain doubles give 0.30000000000000004
        // for 0.1 + 0.2 and 3.3000000000000003 for 1.1 * 3.
        assertEquals(0.3, Arith.add(0.1, 0.2), 0.0)
        assertEquals(3.3, Arith.mul(1.1, 3), 0.0)
    }
}
