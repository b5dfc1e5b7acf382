package com.belsara.klubrun

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.WelComeActivity
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the app as its users do, from the launcher activity, with the
 * backend replacement on this machine; grants the permissions when the app asks; prints each screen
 * it reaches with its texts and saves a screenshot of it under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    private val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE)

    private fun show(a: Activity) {
        val v = a.window.decorView
        println("== ${a.javaClass.simpleName}: ${texts(v).filter { it.isNotBlank() }}")
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/screens").mkdirs()
        File("target/screens/${a.javaClass.simpleName}.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun start() {
        val welcome = start<WelComeActivity>()
        show(welcome)
        val dialog = latestDialog()
        println("== dialog: ${texts(dialog.window!!.decorView).filter { it.isNotBlank() }}")
        click(dialog.findViewById(R.id.riceOk))
        val request = shadowOf(welcome).lastRequestedPermission
        println("== the app asks for ${request.requestedPermissions.toList()}: granted")
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(perms.size))
        waitFor("the next screen") { welcome.isFinishing }
        show(next(welcome, LauncherActivity::class.java))
    }
}
