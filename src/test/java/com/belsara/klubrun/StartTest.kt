/*
 * Checks the start-up path from WelComeActivity: a fresh install shows a dialog, asks for
 * permissions with request code 0x1234 and, once they are granted, finishes and opens
 * LauncherActivity. When the server info cannot be had, a no-network dialog appears instead. A
 * signed-in user goes to MainActivity and its three-page pager.
 */
package com.belsara.klubrun

import android.Manifest
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.MainActivity
import com.belsara.klubrun.activity.WelComeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StartTest : AppTest() {
    private val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE)

    @Test
    fun freshInstallPassesThePermissionDialogAndLandsOnLauncher() {
        val welcome = start<WelComeActivity>()
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        click(dialog.findViewById(R.id.riceOk))
        // The request code is fixed at 0x1234, and the same code is passed back below so the
        // activity takes the answer as its own request.
        assertEquals(0x1234, shadowOf(welcome).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(*perms)
        // Granting the permissions in the shadow does not call onRequestPermissionsResult, so it
        // is called by hand. IntArray(perms.size) is all zeros, which is
        // PackageManager.PERMISSION_GRANTED for every entry.
        welcome.onRequestPermissionsResult(0x1234, perms, IntArray(perms.size))
        waitFor("launcher") { welcome.isFinishing }
        next(welcome, LauncherActivity::class.java)
    }

    @Test
    fun withoutServerInfoTheNoNetworkDialogShows() {
        shadowOf(app).grantPermissions(*perms)
        noSystemInfo()
        start<WelComeActivity>()
        waitFor("dialog", 30000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("无法连接服务器，请检查您的网络连接后重试。", latestDialog().findViewById<TextView>(R.id.riceInfo).text.toString())
    }

    @Test
    fun storedUserLandsOnMainWithItsThreeTabs() {
        signIn()
        shadowOf(app).grantPermissions(*perms)
        val welcome = start<WelComeActivity>()
        waitFor("main") { welcome.isFinishing }
        val main = next(welcome, MainActivity::class.java)
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        // The pager has three pages; llMine selects index 2, the last page.
        assertEquals(3, pager.adapter!!.count)
        click(main.findViewById(R.id.llMine))
        assertEquals(2, pager.currentItem)
    }
}
