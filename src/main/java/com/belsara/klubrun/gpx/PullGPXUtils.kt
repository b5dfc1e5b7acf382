/*
 * Reads GPX XML from a stream with Android's pull parser and builds a GPXModel in one pass. A
 * bounds start tag copies its four corner attributes, a trkpt or rtept start tag begins a fresh
 * Point with lat and lon, and the matching end tag appends that Point, so points keep document
 * order.
 */
package com.belsara.klubrun.gpx

import android.util.Xml
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

class PullGPXUtils {
    companion object {

        fun pull2xml(inputStream: InputStream): GPXModel {
            // 1.存入xml对象
            val data = GPXModel()
            // Carries the current point from its start tag to its end tag across loop iterations.
            var point = GPXModel.Point()
            // 2.创建Pull解析器
            val parser: XmlPullParser = Xml.newPullParser()
            // 3.设置解析文件目标
            parser.setInput(inputStream, "utf-8")
            var eventType: Int = parser.eventType
            // 4.解析
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "bounds" -> {
                                val maxlon = parser.getAttributeValue(null, "maxlon")
                                val maxlat = parser.getAttributeValue(null, "maxlat")
                                val minlat = parser.getAttributeValue(null, "minlat")
                                val minlon = parser.getAttributeValue(null, "minlon")
                                data.bounds.maxlon = maxlon
                                data.bounds.maxlat = maxlat
                                data.bounds.minlat = minlat
                                data.bounds.minlon = minlon
                            }
                            "trkpt", "rtept" -> {
                                // A new object per point is needed; reusing one would make every
                                // list entry the same instance.
                                point = GPXModel.Point()
                                val lat = parser.getAttributeValue(null, "lat")
                                val lon = parser.getAttributeValue(null, "lon")
                                point.lat = lat
                                point.lon = lon
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        when (parser.name) {
                            "trkpt", "rtept" -> {
                                data.points.add(point)
                            }
                        }
                    }
                }
                // Self-closing points such as <trkpt/> still produce their own end tag event, so
                // they are appended too.
                eventType = parser.next()
            }
            return data
        }
    }


}
