/*
 * Shows a GPX track, read from the file the activity was opened with, on an AMap map once location
 * permission is held. initView wires the dialogs and calls initPermission. The granted path runs
 * initMap, which parses the file with PullGPXUtils into model. It then calls drawMap, which draws
 * start and end markers, a polyline and a camera fit. The MapView receives each lifecycle call of
 * the activity, and aMap stays null until initMap runs.
 */
package com.belsara.klubrun.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.belsara.dialog.OkCancelDialog
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.gpx.GPXModel
import com.belsara.klubrun.gpx.PullGPXUtils
import com.belsara.tool.ToastUtil
import com.belsara.tool.UriUtils
import kotlinx.android.synthetic.main.activity_active_track.*
import java.io.File
import java.io.FileInputStream
import pub.devrel.easypermissions.EasyPermissions

class ActiveTrackActivity : BaseActivity(),EasyPermissions.PermissionCallbacks {

    /**
     * aMap is still null before permission is granted, so this does nothing until initMap has run.
     */
    override fun clear() {
        aMap?.clear()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_active_track
    }

    init {
        setEnableTouchEffect(false)
    }

    override fun getIntentData() {

    }

    /**
     * The MapView must get the saved bundle here and each later lifecycle call so the map can
     * create, pause, resume and free itself with the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mapView.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    var model: GPXModel? = null

    lateinit var okCancelDialog: OkCancelDialog

    override fun initView() {
        // OK hands back the same data URI that opened the screen with RESULT_OK, so the caller
        // gets back the file it passed in.
        toolbar.setOnOkClickListener {
            val intent = Intent()
            intent.data = getIntent().data
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        // Shown only on denial: OK asks again through initPermission, and Cancel closes the
        // screen, so the user cannot stay on it without the permission.
        okCancelDialog = OkCancelDialog(this, false)
        okCancelDialog.setInfo("您必须给予定位权限才能正常使用该功能")
        okCancelDialog.setOnOkClickListener {
            initPermission()
        }
        okCancelDialog.setOnCancelClickListener {
            finish()
        }
        initPermission()
    }

    var aMap: AMap? = null

    /**
     * Resolves the intent's URI to a file path, parses it and draws it. A missing file, a parse
     * exception or zero points each show a toast and finish. Without a data URI nothing is drawn
     * and the screen stays open with a bare map.
     */
    private fun initMap() {
        aMap = mapView.map
        if (intent.data != null) {
            val file = File(UriUtils.getFileFromUri(mContext, intent.data))
            if (file.exists()) {
                val inputstream = FileInputStream(file)
                try {
                    model = PullGPXUtils.pull2xml(inputstream)
                    if ((model?.points?.size ?: 0) < 1) {
                        ToastUtil.showLong("解析失败，没有找到坐标点信息")
                        finish()
                    }
                } catch (e: Exception) {
                    ToastUtil.showLong("解析失败，没有找到坐标点信息")
                    finish()
                    e.printStackTrace()
                } finally {
                    // Closed in finally so the stream is released whether parsing returned or
                    // threw.
                    inputstream.close()
                }
            } else {
                ToastUtil.showShort("文件不存在")
                finish()
            }
            // finish() does not stop this method, so this check is what keeps drawMap from running
            // after a failed or empty parse.
            if ((model?.points?.size ?: 0) > 0) {
                drawMap()
            }
        }
    }

    //定位权限请求码
    val REQUEST_CODE_PERMISSION = 0x01


    private val permissionsQ = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )
    private val permissionsO = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    fun initPermission() {
        var permissions = permissionsO
        // On API 29 background location is a separate permission, so it is requested along with
        // the other two. From API 30 the system refuses it in the same request, and the map needs
        // only those two.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            permissions = permissionsQ
        }
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            //已经打开权限
            onPermissionsGranted(REQUEST_CODE_PERMISSION, ArrayList())
        } else {
            //没有打开相关权限、申请权限
            EasyPermissions.requestPermissions(
                this, "请允许软件获取位置及读写权限，否则将无法正常使用此功能！",
                REQUEST_CODE_PERMISSION, *permissions
            )
        }
    }

    /**
     * Every grant path ends here. requestCode and perms are not read, so the same map setup runs
     * for both the first check and a later grant.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        initMap()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        //拒绝授权回调

        okCancelDialog.show()
    }

    /**
     * The permissions named in this result are checked again rather than grantResults being read.
     * Any one still missing sends the user to the denial dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int,permissions: Array<out String>,grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            onPermissionsGranted(REQUEST_CODE_PERMISSION, ArrayList())
        } else {
            //没有打开相关权限
            onPermissionsDenied(requestCode, ArrayList())
        }
    }

    /**
     * Needs at least one point in model, which initMap checks before calling. Each GPX lat/lon is
     * converted from GPS coordinates into the map's coordinate system before use.
     */
    private fun drawMap() {
        var point = model?.points!![0]
        var latLng =
            convert(LatLng(point.lat.toDouble(), point.lon.toDouble()))
        val markerOptions1 = MarkerOptions()
        markerOptions1.position(latLng)
        markerOptions1.draggable(true)
        markerOptions1.icon(
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.pub_track_begin
                )
            )
        )
        markerOptions1.setFlat(true)
        aMap!!.addMarker(markerOptions1.position(latLng))

        // With a single point, lastIndex is 0, so the end marker sits on the same spot as the
        // start marker.
        point = model?.points!![model?.points!!.lastIndex]
        latLng = convert(LatLng(point.lat.toDouble(), point.lon.toDouble()))
        val markerOptions2 = MarkerOptions()
        markerOptions2.position(latLng)
        markerOptions2.draggable(true)
        markerOptions2.icon(
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.pub_track_end
                )
            )
        )
        markerOptions2.setFlat(true)
        aMap!!.addMarker(markerOptions2.position(latLng))
        val boundsBuilder = LatLngBounds.builder()
        val latLngs = ArrayList<LatLng>()
        // Every point is converted again here, so a track of n points makes n + 2 conversions in
        // all. The same converted positions feed both the line and the bounds.
        for (item in model?.points!!) {
            val position = convert(LatLng(item.lat.toDouble(), item.lon.toDouble()))
            latLngs.add(position)
            boundsBuilder.include(position)
        }
        val options = PolylineOptions().addAll(latLngs).width(20f).color(Color.argb(255, 255, 110, 101))
        aMap!!.addPolyline(options)
        // The bounds cover every converted point, and the camera keeps a 100-pixel margin around
        // them.
        val newLatLngBounds = CameraUpdateFactory.newLatLngBounds(
            boundsBuilder.build(),
            100
        )
        aMap!!.moveCamera(newLatLngBounds)

    }

    /**
     * @param sourceLatLng 待转换坐标点 LatLng类型
     * @return 转换后的LatLng类型
     */
    private fun convert(sourceLatLng: LatLng): LatLng {
        // A new converter is built on each call, so calls share no state.
        val converter = CoordinateConverter(mContext)
        converter.from(CoordinateConverter.CoordType.GPS)
        converter.coord(sourceLatLng)
        return converter.convert()
    }
}
