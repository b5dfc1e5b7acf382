/*
 * Tracks a run on a map screen, counting time, distance, steps and calories, and then posts the
 * record to the server. A bound RunningService delivers location fixes to the connection's
 * listener. That listener adds distance to RunningViewModel and appends filtered points to the
 * current segment in points, which drawMap turns into polylines. Toggling
 * RunningViewModel.liveIsStart is the single switch for running: its observer restarts the view
 * model and service, opens a new segment or pauses them. The Start button must pass permission and
 * location-service checks first, and stopping routes through dialogs that either discard the run
 * or call submit.
 */
package com.belsara.klubrun.activity

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.alibaba.fastjson.JSON
import com.amap.api.location.AMapLocation
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.dialog.OkCancelDialog
import com.belsara.dialog.RLoadingDialog
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.model.LatLon
import com.belsara.klubrun.model.ModelModel
import com.belsara.klubrun.model.RunRecordModel
import com.belsara.klubrun.service.RunningService
import com.belsara.klubrun.utils.GPS_Interface
import com.belsara.klubrun.utils.GPS_Presenter
import com.belsara.klubrun.utils.TraceUtils
import com.belsara.klubrun.viewmodel.RunningViewModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.Arith
import com.belsara.tool.GPSUtils
import com.belsara.tool.TimeUtils
import com.belsara.tool.ToastUtil
import com.belsara.view.RiceToolbar
import java.nio.charset.Charset
import pub.devrel.easypermissions.EasyPermissions

class RunningActivity : BaseActivity(), EasyPermissions.PermissionCallbacks, GPS_Interface{
    init {
        enableTouchEffect = false
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_runing
    }
    var aMap: AMap?=null
    private var gps_presenter: GPS_Presenter?=null
    override fun getIntentData() {
    }
    override fun initView() {
        // GPS_Presenter reports location-service switches back through gpsSwitchState on this
        // activity.
        gps_presenter= GPS_Presenter(this,this)
        initDialog()
        // The step detector listener is registered here and released only in clear(); it counts
        // steps only while liveIsStart is true.
        manager= getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val mCounterSensor= manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
        manager.registerListener(listener,mCounterSensor,SensorManager.SENSOR_DELAY_NORMAL)

        runningViewModel= ViewModelProviders.of(this).get(RunningViewModel::class.java)
        runningViewModel.liveTime.observe(this, Observer {
            findViewById<TextView>(R.id.textUserTime).text= TimeUtils.sToHMs(it)
        })
        runningViewModel.liveIsStart.observe(this, Observer {
            val isStarted= it
            // Starting reuses the last segment when it holds fewer than two points, so a pause
            // right after starting leaves no one-point segment behind; otherwise it opens a new
            // segment. A fresh TraceUtils is created so its filtering state does not carry over
            // from the previous segment.
            if(isStarted){
                findViewById<LinearLayout>(R.id.llStart).setBackgroundResource(R.drawable.bg_graye6_r3)
                findViewById<ImageView>(R.id.imgStart).setImageResource(R.drawable.btn_pause_black)
                findViewById<TextView>(R.id.textStart).text="暂停"
                findViewById<TextView>(R.id.textStart).setTextColor(mContext.resources.getColor(R.color.black3))
                if(points.isNotEmpty()&&points.last().size<2){
                    points.last().clear()
                }else{
                    points.add(ArrayList())
                }
                traceUtils= TraceUtils()
                Log.d("跑步状态变化","开始跑步")
                runningViewModel.start()
                runningService?.start()
            }else{
                findViewById<LinearLayout>(R.id.llStart).setBackgroundResource(R.drawable.bg_green35_r3)
                findViewById<ImageView>(R.id.imgStart).setImageResource(R.drawable.btn_start_white)
                // llStop becomes visible only in initStatus, so the label reads "继续" (continue)
                // after a run has begun and "开始" (start) before the first start.
                if(findViewById<LinearLayout>(R.id.llStop).visibility==View.VISIBLE)
                    findViewById<TextView>(R.id.textStart).text="继续"
                else
                    findViewById<TextView>(R.id.textStart).text="开始"
                findViewById<TextView>(R.id.textStart).setTextColor(mContext.resources.getColor(R.color.white))
                runningViewModel.stop()
                runningService?.stop()
                // Resetting the counter makes the first two fixes after every resume be discarded
                // again in onLocation.
                skippedFixCount=0
                Log.d("跑步状态变化","暂停跑步")
            }
        })
        runningViewModel.liveTotalDistance.observe(this, Observer {
            val realDistance= Arith.div(it,1000.0,2)
            findViewById<TextView>(R.id.textDistance).text=realDistance.toString()
            findViewById<TextView>(R.id.textKcal).text=kcal.toString()
            //配速
            if(realDistance==0.0){
                findViewById<TextView>(R.id.textPace).text="0'00''"
            }else{
                try {
                    // Pace is seconds of elapsed time per distance unit. If the quotient comes out
                    // as 372, paceMinutes is 6 and paceRestSeconds is 12, and the text becomes
                    // 6'12''. Any failure, such as a null liveTime, falls back to the placeholder.
                    val paceSeconds= Arith.div(runningViewModel.liveTime.value!!.toDouble(),Arith.div(it,1000.0),0).toInt()
                    val paceMinutes= paceSeconds/60
                    val paceRestSeconds= paceSeconds%60
                    findViewById<TextView>(R.id.textPace).text=paceMinutes.toString()+"\'"+paceRestSeconds+"\'\'"
                }catch (ex:Exception){
                    ex.printStackTrace()
                    findViewById<TextView>(R.id.textPace).text="0'00''"
                }
            }

        })

        findViewById<RiceToolbar>(R.id.toolbar).setOnBackClickListener {
            stopRunning()
        }

        val intent= Intent(mContext, RunningService::class.java)
        // Starting the service as well as binding it keeps it running independently of the binding
        // until clear() calls stopService.
        startService(intent)
        bindService(intent, conn, Context.BIND_AUTO_CREATE)

        findViewById<LinearLayout>(R.id.llStart).setOnClickListener {
            // Every tap on the start/pause button goes through the permission check; initStatus
            // then flips liveIsStart.
            initPermission()
        }
        findViewById<LinearLayout>(R.id.llStop).setOnClickListener {
            stopRunning()
        }
        findViewById<LinearLayout>(R.id.llLocation).setOnClickListener {
            findViewById<FrameLayout>(R.id.frameMap).visibility=View.VISIBLE
        }
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            findViewById<FrameLayout>(R.id.frameMap).visibility=View.GONE
        }
    }
    private lateinit var runningViewModel: RunningViewModel
    var runningService: RunningService?=null
    private var conn:ServiceConnection=object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The binder hands over the service instance, so runningService stays null until the
            // connection arrives, and earlier start/stop calls on it are skipped.
            runningService= (service as RunningService.MyBinder).runningService
            runningService?.onLocationListener = (object :RunningService.OnLocationListener{
                override fun onLocation(aMapLocation: AMapLocation, distance: Double) {
                    // The first two fixes after binding or after each pause are dropped. Each
                    // dropped fix still resets lastTime, so the time gap for the next accepted fix
                    // starts from it.
                    if(skippedFixCount<2){
                        skippedFixCount+=1
                        lastTime= TimeUtils.getNowTimestamp(true)
                        Log.d("定位回调","第"+skippedFixCount+"个点太漂不要"+" lat:"+aMapLocation.latitude+" lng:"+aMapLocation.longitude)
                        return
                    }
                    //开始跑步才累加距离
                    if(runningViewModel.liveIsStart.value == true
                            &&distance<=(TimeUtils.getNowTimestamp(true)-lastTime)*10){
                        Log.d("定位回调","两次定位时间差: ${TimeUtils.getNowTimestamp(true)-lastTime}")
                        lastTime= TimeUtils.getNowTimestamp(true)
                        runningViewModel.liveTotalDistance.postValue(Arith.add(runningViewModel.liveTotalDistance.value!!,distance))
                    }
                    // points[0] is the first segment, so the start marker is drawn only once, at
                    // the first fix kept after a start.
                    if(points[0].isEmpty()){
                        points[0].add(LatLng(aMapLocation.latitude,aMapLocation.longitude))
                        drawStart(points[0][0])
                    }
                    Log.d("定位回调","定位成功 lat:"+aMapLocation.latitude+" lng:"+aMapLocation.longitude)
                    // The distance total above uses the raw step from the service, while the drawn
                    // track uses only the points that pass TraceUtils.filterPos; a null or empty
                    // result leaves the map unchanged.
                    val list= traceUtils.filterPos(aMapLocation)
                    if(list==null||list.isEmpty()){
                        return
                    }
                    Log.d("定位回调","过滤后点集合大小: "+list.size)
                    for (item in list) {
                        points.last().add(LatLng(item.latitude,item.longitude))
                    }
                    // Only the current segment is redrawn; earlier segments keep the polylines
                    // already added for them.
                    drawMap(points.last())
                }
            })
        }
        override fun onServiceDisconnected(name: ComponentName) {
        }
    }
    var skippedFixCount=0
    var lastTime:Long=0
    /**
     * This runs on every permission grant, so aMap is reassigned each time; drawStart and drawMap
     * depend on it being set before the first fix.
     */
    private fun initMap() {
        aMap= findViewById<MapView>(R.id.mapView).map
        findViewById<LinearLayout>(R.id.llLocation).visibility=View.VISIBLE
    }
    fun drawStart(point: LatLng){
        val options= MarkerOptions()
        options.position(point)
        options.draggable(true)
        options.icon(
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.pub_track_begin
                )
            )
        )
        options.isFlat=true
        // The marker is added, and the camera then jumps to zoom 16 centred on the first recorded
        // point.
        aMap!!.addMarker(options.position(point))
        aMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16F))
    }
    var points= mutableListOf<MutableList<LatLng>>()
    var traceUtils= TraceUtils()
    //绘制
    fun drawMap(points:MutableList<LatLng>){
        Log.i("绘制地图","点集合数量: ${points.size} 最后一个点\n${points.last()}")
        // Each call adds a new polyline covering the whole segment on top of the earlier ones. All
        // of them stay on the map until clear() calls aMap.clear().
        aMap!!.addPolyline(
            PolylineOptions()
                .addAll(points)
                .width(20f)
                .color(Color.argb(255, 255, 110, 101))
        )
    }
    private fun convert(latlng: LatLng): LatLng {
        val converter = CoordinateConverter(mContext)
        converter.from(CoordinateConverter.CoordType.GPS)
        converter.coord(latlng)
        return converter.convert()
    }
    //卡路里
    val kcal:Int
        get(){
            // This combines user weight and total distance with the constant 800.0 through Arith,
            // truncated by toInt. It requires a logged-in user and a non-null distance value.
            val weight: Int= MyApplication.instance.user!!.weight
            val distance: Double= runningViewModel.liveTotalDistance.value!!
            return Arith.div(Arith.mul(weight.toDouble(),distance),800.0).toInt()
        }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapView needs each activity lifecycle call forwarded to it, which these overrides do
        // after the superclass call.
        findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
    }
    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView).onDestroy()
    }
    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView).onResume()
    }
    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView).onPause()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.mapView).onSaveInstanceState(outState)
    }
    override fun onBackPressed() {
        // Back, the toolbar back arrow and the stop button all share the same stop flow.
        stopRunning()
    }
    lateinit var openGpsDialog: OkCancelDialog
    lateinit var permissionDialog: OkCancelDialog
    lateinit var stopDialog:OkCancelDialog
    private fun initDialog() {
        permissionDialog= OkCancelDialog(this,false)
        // The dialog text asks for the location permission to be set to "always allow"; OK asks
        // again through initPermission, and Cancel closes the screen.
        permissionDialog.setInfo("您必须给予权限才能正常使用本软件\n位置权限请选择“始终允许”")
        permissionDialog.setOnOkClickListener(object :OkCancelDialog.OnOkClickListener{
            override fun onOkClick() {
                initPermission()
            }
        })
        permissionDialog.setOnCancelClickListener(object :OkCancelDialog.OnCancelClickListener{
            override fun onCancelClick() {
                finish()
            }
        })
        openGpsDialog= OkCancelDialog(this,false)
        openGpsDialog.setInfo("请先开启位置服务再使用该功能")
        openGpsDialog.setOnOkClickListener(object :OkCancelDialog.OnOkClickListener{
            override fun onOkClick() {
                // OK only opens the system location settings; the run is not started until the
                // user taps start again.
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
        })
        openGpsDialog.setOnCancelClickListener(object :OkCancelDialog.OnCancelClickListener{
            override fun onCancelClick() {
                finish()
            }
        })
        stopDialog= OkCancelDialog(mContext)
        stopDialog.setInfo("保存本次跑步记录吗？")
        stopDialog.okText="保存"
        stopDialog.cancleText="不保存"
        stopDialog.setOnOkClickListener(object :OkCancelDialog.OnOkClickListener{
            override fun onOkClick() {
                submit()
            }
        })
        stopDialog.setOnCancelClickListener(object :OkCancelDialog.OnCancelClickListener{
            override fun onCancelClick() {
                finish()
            }
        })
        stopDialog.setOnShowListener(object :DialogInterface.OnShowListener{
            override fun onShow(dialog: DialogInterface?) {
                // Showing the save prompt pauses the run, so time and distance stop growing while
                // the user decides.
                runningViewModel.liveIsStart.postValue(false)
            }
        })
        loadingDialog= RLoadingDialog(mContext,true,"保存记录中，请稍候")
        noSaveDialog= OkCancelDialog(mContext)
        noSaveDialog.setInfo("运动距离太短无法保存，继续跑步吗？")
        noSaveDialog.okText="继续跑步"
        noSaveDialog.cancleText="确认结束"
        // Only Cancel gets a listener here, so OK just dismisses the dialog and the run stays
        // paused until start is tapped again.
        noSaveDialog.setOnCancelClickListener(object :OkCancelDialog.OnCancelClickListener{
            override fun onCancelClick() {
                finish()
            }
        })

    }
    lateinit var noSaveDialog: OkCancelDialog
    private fun stopRunning(){
        // A screen that was never started (zero time, not running, zero distance) closes without
        // any prompt. Otherwise a distance under 100 offers only to continue or quit, and anything
        // longer offers to save.
        if(runningViewModel.liveTime.value==0L
            &&runningViewModel.liveIsStart.value==false
            &&runningViewModel.liveTotalDistance.value==0.0){
            finish()
        }else{
            if(runningViewModel.liveTotalDistance.value!! <100){
                noSaveDialog.show()
                return
            }
            stopDialog.show()
        }
    }
    val stepSpeed:Int
        get(){
            // Steps per whole minute, using integer division. For example, 150 seconds gives
            // minute 2, and 300 steps gives 150. Under a minute returns 0 to avoid dividing by
            // zero.
            val minute: Int= runningViewModel.liveTime.value!!.toInt()/60
            if(minute==0) return 0
            return runningViewModel.stepCount/minute
        }
    val stepLength:Double
        get(){
            if(runningViewModel.stepCount==0) return 0.0
            // The total distance divided by step count; zero steps returns 0.0 to avoid dividing
            // by zero.
            return Arith.div(runningViewModel.liveTotalDistance.value!!, runningViewModel.stepCount.toDouble())
        }
    private fun submit() {
        // Segments are copied into LatLon lists so each pause-separated stretch stays a separate
        // JSON array in the items parameter.
        val polyline= mutableListOf<List<LatLon>>()
        for(segment in points){
            val items= mutableListOf<LatLon>()
            for (point in segment){
                items.add(LatLon(point.latitude,point.longitude))
            }
            polyline.add(items)
        }
        Http.post {
            url= RiceHttpK.getUrl("submit-run-record")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "second" - runningViewModel.liveTime.value.toString()
                "distance" - runningViewModel.liveTotalDistance.value!!.toInt().toString()
                "speed" - findViewById<TextView>(R.id.textPace).text.toString()
                // Pace is sent exactly as displayed in textPace, and start_at is the time captured
                // when this activity was constructed, not the time of the first start.
                val items= JSON.toJSONString(polyline)
                "items" - items
                "consume_quantity" - kcal.toString()
                "step_count" - runningViewModel.stepCount.toString()
                "step_speed" - stepSpeed.toString()
                "step_length" - stepLength.toString()
                "start_at" - start_at
            }
            onStart {
                loadingDialog.show()
            }
            onFinish {
                loadingDialog.dismiss()
            }
            onSuccess { byts ->
                val context= mContext
                var activity: AppCompatActivity?=null
                if(context is AppCompatActivity){
                    activity= context
                }else if((context as Any) is Fragment){
                    activity= ((context as Any) as Fragment).activity as AppCompatActivity
                }
                val json= String(byts, Charset.defaultCharset())
                val data= PublicModel.forjson(json)
                Logger.d(url)
                Logger.json(json)
                var result: ModelModel<RunRecordModel>?=null
                // Only code 0 fills result, so only a successful save opens the detail screen
                // and finishes this one.
                when(data.code){
                    RiceHttpK.SUCCESS -> {
                        // StringNullAdapter.gson parses the data payload into the record wrapper;
                        // its model is passed on to the detail screen.
                        result= StringNullAdapter.gson.fromJson<ModelModel<RunRecordModel>>(data.data)
                    }
                    RiceHttpK.NO_TOKEN -> {
                        ToastUtil.showShort("请先登录")
                        MyApplication.instance.clear()
                        val intent= Intent(MyApplication.instance, LauncherActivity::class.java)
                        intent.flags= Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        val bundle= Bundle()
                        bundle.putBoolean("toMain",true)
                        intent.putExtras(bundle)
                        val topActivity= ActivityUtils.getTopActivity(MyApplication.instance)
                        // The launcher is opened only if it is not already the top activity, which
                        // avoids stacking duplicates. The flags start it as a new, cleared task
                        // from the application context.
                        if(!topActivity.contains("com.belsara.klubrun.activity.LauncherActivity")){
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    RiceHttpK.NO_DATA -> {
                        ToastUtil.showLong("请先完善资料")
                        val intent= Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        val topActivity= ActivityUtils.getTopActivity(MyApplication.instance)
                        if(!topActivity.contains("com.belsara.klubrun.activity.SignupInfoActivity")){
                            if(activity!=null){
                                activity.startActivityForResult(intent,4672)
                            }else{
                                context.startActivity(intent)
                            }
                        }
                    }
                    else -> ToastUtil.showShort(data.message)
                }
                result?.let {
                    val bundle= Bundle()
                    bundle.putSerializable("model",it.model)
                    ActivityUtils.openActivity(mContext,RunRecordDetailActivity::class.java,bundle)
                    finish()
                }

            }
            onFail {
                var message=it.message
                // Messages containing "java", such as exception text, are logged and replaced with
                // a generic "unknown error" message before being shown.
                if((it.message ?: "").contains("java")){
                    Logger.e(message ?: "")
                    message="未知错误"
                }
                ToastUtil.showShort(message)
            }
        }
    }
    lateinit var loadingDialog: RLoadingDialog
    private val permissionsQ = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        Manifest.permission.ACTIVITY_RECOGNITION
    )
    private val permissionsO = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    /**
     * Pre-Q devices ask only for coarse and fine location; Q and later also ask for background
     * location and activity recognition.
     */
    fun initPermission() {
        var permissions= permissionsO
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            permissions= permissionsQ
        }
        // From API 30 the system refuses background location asked for with the others.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            permissions= permissions.filter { it != Manifest.permission.ACCESS_BACKGROUND_LOCATION }.toTypedArray()
        }
        // With everything granted, this goes straight to onPermissionsGranted, so a tap on start
        // toggles the run without a system prompt.
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            // Already have permission, do the thing
            onPermissionsGranted(0x1234, ArrayList())
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                this, "请将位置权限设置为始终允许，否则将无法正常使用此功能！",
                0x1234, *permissions
            )
        }
    }
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        //申请权限成功时
        initMap()
        initStatus()
    }
    private fun initStatus() {
        // With location services off, a run that has not started shows the settings dialog and
        // stays stopped; a running session skips the dialog and falls through to the toggle, which
        // pauses it.
        if(!GPSUtils.checkEnableGPS(mContext)){
            if(runningViewModel.liveIsStart.value!=true) {
                openGpsDialog.show()
                return
            }
        }
        findViewById<LinearLayout>(R.id.llStop).visibility=View.VISIBLE

        // Flipping the value, rather than setting true, makes the same button both start and
        // pause; the liveIsStart observer does the actual start or stop work.
        runningViewModel.liveIsStart.value= runningViewModel.liveIsStart.value!!.not()

    }
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        permissionDialog.show()
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both outcomes are re-checked against the permissions that were just requested, so a
        // partial grant is handled as a denial.
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            onPermissionsGranted(0x1234, ArrayList())
        } else {
            onPermissionsDenied(requestCode, ArrayList())
        }
    }


    lateinit var manager: SensorManager
    val listener= object : SensorEventListener{
        private val TAG = "计步器"
        override fun onSensorChanged(event: SensorEvent?) {
            if (event == null || event.sensor == null) {
                return
            }
            if (event.sensor.type == Sensor.TYPE_STEP_DETECTOR){
                // Steps detected while paused are logged but not counted, so stepCount covers only
                // running time.
                if(runningViewModel.liveIsStart.value==true) {
                    runningViewModel.run {
                        stepCount += 1
                    }
                    Log.d(TAG,"计步成功"+ runningViewModel.stepCount)
                }else{
                    Log.d(TAG,"当前暂停中")
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

        }
    }
    var start_at= TimeUtils.timestamp2Time(TimeUtils.getNowTimestamp().toString())
    override fun gpsSwitchState(gpsOpen: Boolean) {
        // Location services turning off during a run pauses it; turning them back on does not
        // resume it.
        if(!gpsOpen){
            if(runningViewModel.liveIsStart.value==true){
                runningViewModel.liveIsStart.postValue(false)
            }
        }
    }

    override fun clear() {
        // The location listener is detached first so no further fix reaches this activity. The
        // service is then unbound and stopped, the map overlays are removed and the step listener
        // is unregistered.
        runningService?.onLocationListener = null
        gps_presenter?.onDestroy()
        unbindService(conn)
        stopService(Intent(mContext, RunningService::class.java))
        if(aMap!=null){
            aMap!!.clear()
        }
        manager.unregisterListener(listener)
    }
}
