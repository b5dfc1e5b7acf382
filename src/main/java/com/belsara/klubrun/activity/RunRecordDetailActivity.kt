/*
 * Shows one finished run: its summary figures, the runner's avatar and name, and the route drawn
 * on an AMap map, with a share action. The record arrives either as a serialized model in the
 * intent extras or as an id (from a deep link) that getData posts to the server. initView reads
 * model, so getIntentData has to have set model or id before it runs. initData fills the views and
 * builds the share dialog, then asks for location permission. A grant leads to initMap and
 * drawMap, which add start and end markers and one polyline per segment and fit the camera to the
 * route; the map view's lifecycle calls are forwarded from the activity's own.
 */
package com.belsara.klubrun.activity

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.github.salomonbrys.kotson.fromJson
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.dialog.OkCancelDialog
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.dialog.ShareDialog
import com.belsara.klubrun.model.ModelModel
import com.belsara.klubrun.model.RunRecordModel
import com.belsara.klubrun.utils.ShareUtils
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.Arith
import com.belsara.tool.TextUtils
import com.belsara.tool.TimeUtils
import com.belsara.tool.ToastUtil
import com.xyzlf.share.library.util.ShareUtil

import java.nio.charset.Charset
import java.text.DecimalFormat
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_active_track.*

import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements EasyPermissions.PermissionCallbacks so grant and deny outcomes come back through
 * onPermissionsGranted and onPermissionsDenied.
 */
class RunRecordDetailActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * Stays null until initMap assigns it; drawMap dereferences it with !!, so drawing can only
     * follow initMap.
     */
    var aMap: AMap? = null
    /**
     * Set either from the "model" extra in getIntentData or from a successful server reply in
     * getData; every view fill and every map drawing reads it.
     */
    var model: RunRecordModel? = null

    /**
     * Passed to EasyPermissions and reused when results are dispatched again in
     * onRequestPermissionsResult.
     */
    val REQUEST_CODE_PERMISSION = 1

     /**
      * Record id posted to the server in getData; stays empty when neither a deep link nor an
      * extra supplies one.
      */
     var id: String = ""

    /**
     * The initializer runs in the constructor, so the flag is already set before BaseActivity's
     * onCreate runs.
     */
    init {
        enableTouchEffect = false
    }

    /**
     * Used only on API 29, as chosen in initPermission.
     */
    private val permissionsQ = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        //Android Q地图后台获取定位，需要后台定位权限
        Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )

    private val permissionsO = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The map view needs the saved state here so it can restore itself; it pairs with the
        // lifecycle forwards at the end of the class.
        mapView.onCreate(savedInstanceState)
    }

    override fun getLayoutId() = R.layout.activity_active_track
    override fun initView() {
        toolbar.setTitle( "跑步记录" )
        toolbar.setOkText("分享")
        toolbar.setOnOkClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // shareDialog is built only in initData, so until a record is loaded the share
                // button does nothing instead of throwing UninitializedPropertyAccessException.
                if (::shareDialog.isInitialized) shareDialog.show()
            }
        })
        // Shown when permission is refused: OK asks again, and Cancel closes the screen because
        // the track cannot be shown without location.
        okCancelDialog = OkCancelDialog( this, false )
        okCancelDialog.setInfo( "您必须给予定位权限才能正常使用该功能" )
        okCancelDialog.setOnOkClickListener(object : OkCancelDialog.OnOkClickListener {
                    override fun onOkClick() {
                       initPermission()
                    }
                })
        okCancelDialog.setOnCancelClickListener( object : OkCancelDialog.OnCancelClickListener{
            override fun onCancelClick() {
                finish()
            }
        } )
        frameInfo.visibility = View.VISIBLE

        // With a passed-in model, initData asks for location and draws the track at once; with a
        // fetched one the permission is asked for here and nothing is drawn until initData runs.
        if (model == null) initPermission()
        if (model != null) {
            initData()
        } else {
            getData()
        }
    }

    lateinit var okCancelDialog: OkCancelDialog
    /**
     * Posts the id to the "run-record-detail" endpoint, unwraps the response envelope with
     * PublicModel, and routes on its code.
     */
    private fun getData() {
        Http.post {
            url = RiceHttpK.getUrl( "run-record-detail" )
            params {
                "id" - this@RunRecordDetailActivity.id
            }

            onSuccess { byts ->
                val context = mContext
                var activity: AppCompatActivity? = null
                // Finds an AppCompatActivity behind mContext, directly or through a Fragment's
                // host; only the NO_DATA branch uses it to start for a result.
                val owner: Any = context
                if (owner is AppCompatActivity) {
                    activity = owner
                } else if (owner is Fragment) {
                    activity = owner.activity as AppCompatActivity
                }
                // The raw bytes are decoded with the platform default charset.
                val json = String(byts, Charset.defaultCharset())
                val data = PublicModel.forjson(json)
                Logger.d(url)
                Logger.json(json)
                var result: ModelModel<RunRecordModel>? = null
                // Only SUCCESS fills result; every other branch leaves it null, so no record is
                // shown.
                when (data.code) {
                    RiceHttpK.SUCCESS -> {
                        result = StringNullAdapter.gson.fromJson<ModelModel<RunRecordModel>>(data.data)
                    }
                    // Clears the app's session and restarts LauncherActivity in a fresh task,
                    // unless it is already on top, so repeated failures don't stack launcher
                    // screens.
                    RiceHttpK.NO_TOKEN -> {
                        //未登录，重新登陆
                        ToastUtil.showShort("请先登录")
                        MyApplication.instance.clear()
                        val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intent.putExtras(bundle)
                        val lastActivity = ActivityUtils.getTopActivity(MyApplication.instance)
                        if (!lastActivity.contains("com.belsara.klubrun.activity.LauncherActivity")) {
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    RiceHttpK.NO_DATA -> {
                        //资料不完整，跳转完善资料
                        ToastUtil.showLong("请先完善资料")
                        val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        val lastActivity = ActivityUtils.getTopActivity(MyApplication.instance)
                        // When the profile screen is not already on top, it is started for a
                        // result from the resolved activity, or with a plain start from the
                        // context when none was found.
                        if (!lastActivity.contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                            if (activity != null) {
                                activity.startActivityForResult(intent, 4672)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                    }
                    else -> ToastUtil.showShort(data.message)
                }
                // Only a parsed result sets model and calls initData; if the envelope carries no
                // model, initData does nothing.
                result?.let {
                    model = it.model
                    initData()
                }
            }
            onFail { error ->
                var message = error.message
                // Messages that contain "java", such as an exception's class name, are logged and
                // replaced with a generic text before the toast.
                if ((error.message ?: "").contains("java")) {
                    Logger.e(message ?: "")
                    message = "未知错误"
                }
                ToastUtil.showShort( message )
            }
        }
    }

    lateinit var shareDialog: ShareDialog

    /**
     * Does nothing while model is null. Otherwise it builds the share dialog, fills the summary
     * views and avatar, and finally requests permission, which leads on to drawing the map.
     */
    internal fun initData() {
        model?.let {
            shareDialog = ShareDialog( mContext, false )
            shareDialog.onOkClickListener = ( object : ShareDialog.OnOkClickListener{
                // The title shows the distance divided by 1000 through Arith.div, labelled as
                // kilometres. Each click also decodes the app icon and saves it to storage as the
                // share image.
                override fun onOkClick(target: Int) {
                    ShareUtils.doShare(
                        this@RunRecordDetailActivity,
                        "我用${mContext.resources.getString( R.string.app_name )}跑了${Arith.div(
                            model!!.distance,
                            1000.0
                        )}公里",
                        "用时：${TimeUtils.sToHMs(model!!.second)}\n配速：${model!!.speed}\n",
                        model?.share_url,
                        ShareUtil.saveBitmapToSDCard(
                            mContext,
                            BitmapFactory.decodeResource(
                                mContext.resources,
                                R.drawable.icon_run2
                            )
                        ),
                        target
                    )
                }
            })
            // Uses the same division by 1000 as the share title, so the screen and the share text
            // agree.
            textDistance.setText("${Arith.div(it.distance, 1000.0)}")
            textTime.setText(TimeUtils.sToHMs(it.second))
            textSpeed.setText(it.speed)
            textKcal.setText(it.consume_quantity)
            textStepCount.setText(it.step_count)
            textStepSpeed.setText(it.step_speed)

            // Step length is shown with one decimal, e.g. 0.756 → "0.8".
            val stepLength = it.step_length.toDouble()
            val df = DecimalFormat("0.0")
            textStepLength.setText(df.format(stepLength))
            GlideLoadUtils.getInstance().glideLoad(
                mContext, TextUtils.getImgUrl(RiceHttpK.base_url, it.avatar_url),
                mContext.resources.getDimensionPixelOffset(R.dimen.dp_5), imgHeader
            )
            textUserName.setText(it.user_name)
            textDate.setText(model?.start_at)
            initPermission()
        }
    }


    /**
     * Draws only when items has a first segment with at least one point, which keeps the
     * first().first() and last { it.size > 0 } calls in drawMap from throwing.
     */
    private fun initMap(){
        aMap = mapView.map
        if (model != null && model!!.items.size > 0 && model!!.items.first().size > 0) {
            drawMap()
        }
    }

    /**
     * 刷新权限
     */
    fun initPermission() {
        // Starts from the two-permission set and switches to the three-permission set only on API
        // 29.
        var permissions = permissionsO
        // On API 29 (Android Q) alone, background location is asked for as well: from API 30 the
        // system refuses it in the same request, and the map needs only the other two.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            permissions = permissionsQ
        }
        // When the permissions are already held, the granted callback is called directly with an
        // empty list, so map setup always goes through one path.
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            //已经打开权限
            onPermissionsGranted( REQUEST_CODE_PERMISSION, ArrayList() )
        } else {
            //没有打开相关权限、申请权限
            EasyPermissions.requestPermissions(this, "请允许软件获取位置及读写权限，否则将无法正常使用此功能！",
            REQUEST_CODE_PERMISSION, *permissions
            )
        }
    }

    /**
     * Ignores both arguments; every grant leads to initMap.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        initMap()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Denial shows okCancelDialog, which either asks again or closes the activity.
        okCancelDialog.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Rechecks exactly the permissions that were requested and routes to the activity's own
        // callbacks. For example, if background location is refused on API 29, the check fails and
        // the dialog appears.
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            onPermissionsGranted(REQUEST_CODE_PERMISSION, ArrayList())
        }else{
            onPermissionsDenied( requestCode, ArrayList() )
        }
    }

    /**
     * Requires aMap to be set and the first segment to hold a point, which initMap checks before
     * calling.
     */
    private fun drawMap() {
        // The start is the first point of the first segment and the end is the last point of the
        // last segment that has points. Segments in between only add polylines and bounds.
        val begin =model!!.items.first().first()
        var beginMarker = MarkerOptions()
        val beginLatLng = LatLng(begin.lat,begin.lon)
        beginMarker.position(beginLatLng)
        beginMarker.draggable(true)
        beginMarker.icon(
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(resources, R.drawable.pub_track_begin)
            )
        )
        beginMarker.isFlat= true
        aMap!!.addMarker(beginMarker.position(beginLatLng))


        // Takes the last segment that has points, skipping empty trailing ones: for segments [[a,
        // b], [c], []] the end marker goes on c.
        val end =model!!.items.last { it.size > 0 }.last()
        var endMarker = MarkerOptions()
        val endLatLng = LatLng(end.lat,end.lon)
        endMarker.position(endLatLng)
        endMarker.draggable(true)
        endMarker.icon(
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(resources, R.drawable.pub_track_end)
            )
        )
        endMarker.isFlat= true
        aMap!!.addMarker(endMarker.position(endLatLng))

        // Bounds grow over every point of every segment, and the camera is then fitted to them
        // with 100 px padding.
        var latlngBounds=  LatLngBounds.builder()
        // Each segment becomes its own polyline, so the line does not join the gap between two
        // segments.
        for(segment in model!!.items) {
            val points = arrayListOf<LatLng>()
            for (point in segment) {
                val pointItem = LatLng(point.lat, point.lon)
                points.add(pointItem)
                latlngBounds.include(pointItem)
            }
            drawMap(points)
        }
        aMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(latlngBounds.build(),100))
    }

    /**
     * Adds one polyline that is 20 px wide in opaque coral (255, 110, 101); an empty list still
     * adds a polyline with no points.
     */
    private fun drawMap(points: MutableList<LatLng>) {
        Log.i("绘制地图", "点集合数量: " + points.size + " " + "最后一个点\n" + points.lastOrNull())
        aMap!!.addPolyline(PolylineOptions().addAll(points).width(20f).color(Color.argb(255, 255, 110, 101)))
    }

    /**
     * Two sources. When the intent has URI data, an id is read from a matching deep link;
     * otherwise a serialized model is read from the extras.
     */
    override fun getIntentData() {
        if (intent.data != null) {
                    //getScheme()返回整个scheme字符串，不包含参数
                    //getData()获取构成这个Uri的所有部分
                    //getQuery()返回查询部分
                    val query = intent.data?.query
                    if(TextUtils.isNotEmpty(query)) {
                        //通过intent.getData()可以获取很多有用的数据【scheme协议、host、参数列表parameter】
                        val dataUri = intent.data
                        if (dataUri != null) {
                            //通过getQueryParameter指定某个参数名获取参数值
                            if (dataUri.scheme == "klubrunforhtml" && dataUri.host == "klubrunrecorddetail") {
                                if (TextUtils.isNotEmpty(dataUri.getQueryParameter("id"))) {
                                    id = dataUri.getQueryParameter("id") ?: ""
                                }
                                // With no user or device token, the session is cleared, the
                                // launcher is restarted unless it is already on top, and this
                                // screen finishes before anything else runs.
                                if (MyApplication.instance.user == null || TextUtils.isEmpty(
                                        MyApplication.instance.deviceToken
                                    )
                                ) {
                                    //未登录，重新登陆
                                    ToastUtil.showShort("请先登录")
                                    MyApplication.instance.clear()
                                    //退出 登录
                                    val intent = Intent(
                                        MyApplication.instance,
                                        LauncherActivity::class.java
                                    )
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    val bundle = Bundle()
                                    bundle.putBoolean("toMain", true)
                                    intent.putExtras(bundle)
                                    val lastActivity = ActivityUtils.getTopActivity(MyApplication.instance)
                                    if (!lastActivity.contains("com.belsara.klubrun.activity.LauncherActivity")) {
                                        MyApplication.instance.startActivity(intent)
                                    }
                                    finish()
                                    return
                                }
                            }
                        }else{
                            id = intent?.extras?.getString("id", "") ?: ""
                        }
                    }
        } else {
            try {
                // A missing or wrong-typed extra makes the cast throw; this is caught, a toast is
                // shown and the screen closes.
                model = intent.extras?.getSerializable("model") as RunRecordModel
            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtil.showShort("数据异常，请刷新重试")
                finish()
            }
        }
    }

    override fun clear() {
        // Removes every marker and polyline from the map, if the map has been created.
        aMap?.clear()
    }
    override fun onDestroy() {
        super.onDestroy()
        //在activity执行onDestroy时执行mMapView.onDestroy()，销毁地图
        mapView.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        //在activity执行onResume时执行mMapView.onResume ()，重新绘制加载地图
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        //在activity执行onPause时执行mMapView.onPause ()，暂停地图的绘制
        mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，保存地图当前的状态
        mapView.onSaveInstanceState(outState)
    }


}
