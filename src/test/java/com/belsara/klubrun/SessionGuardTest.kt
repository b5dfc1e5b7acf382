/*
 * Checks how screens react to the two guarded answer codes, 20 and 999, by driving real screens
 * against the shared backend state. Code 20 must clear the user held in memory and the stored one,
 * then restart at the launcher on a cleared task. Code 999 must open the profile screen for a
 * result and, once it returns RESULT_OK, retry the join, which creates an order and opens
 * checkout. started() drains the queue of started activities so that later checks see only new
 * ones.
 */
package com.belsara.klubrun

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.belsara.klubrun.activity.CheckoutActivity
import com.belsara.klubrun.activity.JoinTeamActivity
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.SignupInfoActivity
import com.belsara.klubrun.activity.data.BillActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The answers every screen guards against: code 20 (session ended) and 999 (member profile missing). */
class SessionGuardTest : AppTest() {

    /** Class names of the activities started since the last call, oldest first. */
    private fun started(): List<String> =
        generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.className }.toList()

    @Test
    fun code20ClearsTheStoredUserAndOpensTheLauncher() {
        // The back-login call ends the session for this token, so the bill screen's first request
        // is answered with code 20.
        val token = signIn()
        post("back-login", "access_token" to token)
        start<BillActivity>()
        waitFor("guard") { app.user == null }
        assertEquals("请先登录", toast())
        assertNull(app.userInfoFromLocal)
        val launcher = shadowOf(app).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, launcher.component!!.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking with the two flags checks that both are set, whatever other flags the intent
        // carries.
        assertEquals(flags, launcher.flags and flags)
    }

    /**
     * The team listed belongs to the added captain. Confirming the join without a member profile
     * opens the profile screen with request code 4672; after the member data is posted and
     * RESULT_OK comes back, the join goes through and checkout is the only screen started.
     */
    @Test
    fun code999OpensTheProfileFor4672AndTheJoinIsRetriedAfterIt() {
        state.addCaptain("13900000001", "晨跑队", "330100")
        val token = signIn()
        val join = start<JoinTeamActivity>()
        val list = join.findViewById<RecyclerView>(R.id.recycler)
        waitFor("teams") { join.listJoinTeam.isNotEmpty() && list.findViewHolderForAdapterPosition(0) != null }
        click(list.findViewHolderForAdapterPosition(0)!!.itemView)
        click(latestDialog().findViewById(R.id.riceOk))
        waitFor("guard") { toast() == "请先完善资料" }
        val profile = shadowOf(join).nextStartedActivityForResult
        assertEquals(SignupInfoActivity::class.java.name, profile.intent.component!!.className)
        assertEquals(4672, profile.requestCode)
        // Drains the activities started so far, so the final check sees only what the retried join
        // starts.
        started()
        // What SignupInfoActivity does: the member data is submitted, then it answers RESULT_OK.
        post("submit-team-member", "access_token" to token, "name" to "王跑", "mobile" to "13800000001")
        shadowOf(join).receiveResult(profile.intent, Activity.RESULT_OK, null)
        // The order list is read under the state lock while the retried join runs.
        waitFor("order") { synchronized(state) { state.orders.isNotEmpty() } }
        waitFor("checkout") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(listOf(CheckoutActivity::class.java.name), started())
    }
}
