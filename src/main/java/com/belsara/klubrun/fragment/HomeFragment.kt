/*
 * Builds the home screen: a four-column grid of shortcut items, two two-column grids of activities
 * and an auto-scrolling banner pager, and fills the last three from two POST requests. initView
 * wires the adapters and click handlers and then calls initData. initData relabels the third
 * shortcut by user type and fires initActive and initBanner, and it runs again whenever the city
 * picker returns under request code 4673. Both requests pass their raw bytes through
 * getResultData, which returns parsed data only on the success code and otherwise handles the case
 * itself and returns null. The adapters hold references to the list fields, so every reload clears
 * and refills those same lists in place and then notifies.
 */
package com.belsara.klubrun.fragment

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.android.volley.VolleyError
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.activity.WebViewInAppActivity
import com.belsara.klubrun.BaseFragment
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.activity.ActiveDetailActivity
import com.belsara.klubrun.activity.CityListActivity
import com.belsara.klubrun.activity.JoinTeamActivity
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.PushActiveActivity
import com.belsara.klubrun.activity.RankActivity
import com.belsara.klubrun.activity.RunningActivity
import com.belsara.klubrun.activity.SearchActivity
import com.belsara.klubrun.activity.SignupInfoActivity
import com.belsara.klubrun.activity.data.ActiveListActivity
import com.belsara.klubrun.adapter.ActiveHomeAdapter
import com.belsara.klubrun.adapter.BannerAdapter
import com.belsara.klubrun.adapter.HomeItemAdapter
import com.belsara.klubrun.anim.ScalePageTransformer
import com.belsara.klubrun.model.ActiveModel
import com.belsara.klubrun.model.BannerModel
import com.belsara.klubrun.model.HomeDataModel
import com.belsara.klubrun.model.ListsModel
import com.belsara.klubrun.model.TextImageModel
import com.belsara.klubrun.model.TicketModel
import com.belsara.klubrun.model.UserModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import kotlinx.android.synthetic.main.fragment_home.*
import java.nio.charset.Charset

class HomeFragment : BaseFragment() {
    /**
     * Assigned in initView and used by initData's notifyDataSetChanged, so initData must not run
     * before initView has set it.
     */
    lateinit var homeItemAdapter: HomeItemAdapter
    lateinit var activeHomeAdapter: ActiveHomeAdapter<TicketModel>
    lateinit var activeHomeAdapter2: ActiveHomeAdapter<TicketModel>
    /**
     * initData overwrites index 2, so the list needs at least three entries first; the four seeds
     * added in initView provide that.
     */
    var listItems: MutableList<TextImageModel> = mutableListOf()
    var listActive: MutableList<ActiveModel<TicketModel>> = mutableListOf()
    var listActive2: MutableList<ActiveModel<TicketModel>> = mutableListOf()
    var bannerImgs: MutableList<String> = mutableListOf()
    var banners: MutableList<BannerModel> = mutableListOf()
    var page = 1

    override fun initView() {
        recyclerItem.layoutManager = GridLayoutManager(mContext, 4)
        // The list is a field, so the size check keeps the four seeds from being appended again if
        // initView runs a second time on the same fragment instance.
        if (listItems.size < 1) {
            listItems.add(TextImageModel("跑步打卡",R.drawable.img_run_clock_in))
            listItems.add(TextImageModel("排行榜",R.drawable.img_team_ranking))
            listItems.add(TextImageModel("加入战队",R.drawable.img_join_team))
            listItems.add(TextImageModel("战队店铺",R.drawable.img_team_shop))
        }
        homeItemAdapter = HomeItemAdapter(mContext, listItems)
        // The handler dispatches on the label text rather than the position, because initData
        // swaps slot 2 between "加入战队" and "发布活动"; the "发布活动" branch can only be hit after that
        // swap.
        homeItemAdapter.setOnItemClickListener { _, _, i ->
            when(listItems[i].text) {
                "跑步打卡" -> {
                    // user must be non-null when an item is clicked, or this throws.
                    if (MyApplication.instance.user!!.is_valid == 1) {
                        ActivityUtils.openActivity(mContext, RunningActivity::class.java)
                    } else {
                        ToastUtil.showLong("请先完善资料")
                        val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        // The top-activity check keeps a second SignupInfoActivity from stacking
                        // on one already in front. This fragment's own onActivityResult reacts
                        // only to 4673, so returning from this screen does not reload anything
                        // here.
                        if (!ActivityUtils.getTopActivity(MyApplication.instance)
                                .contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                            val activity = mActivity
                            if (activity != null) {
                                activity.startActivityForResult(intent, 4672)
                            } else {
                                mContext.startActivity(intent)
                            }
                        }
                    }
                }
                "排行榜" -> ActivityUtils.openActivity(mContext, RankActivity::class.java)
                "加入战队" -> ActivityUtils.openActivity(mContext, JoinTeamActivity::class.java)
                "发布活动" -> ActivityUtils.openActivity(mContext, PushActiveActivity::class.java)
                "战队店铺" -> {
                    val bundle = Bundle()
                    bundle.putString("title", "战队店铺")
                    // A null user gives a null shop_url, which Bundle.putString stores as null.
                    bundle.putString("url", MyApplication.instance.user?.shop_url)
                    ActivityUtils.openActivity(mContext, WebViewInAppActivity::class.java, bundle)
                }
            }
        }
        textSearch.setOnClickListener {
            ActivityUtils.openActivity(mContext, SearchActivity::class.java)
        }
        recyclerItem.adapter = homeItemAdapter
        recyclerActive.layoutManager = GridLayoutManager(mContext, 2)
        recyclerActive2.layoutManager = GridLayoutManager(mContext, 2)
        activeHomeAdapter = ActiveHomeAdapter(mContext, listActive)
        activeHomeAdapter.setOnItemClickListener { _, _, i ->
            val bundle = Bundle()
            bundle.putString("id", listActive[i].id)
            ActivityUtils.openActivity(mContext, ActiveDetailActivity::class.java, bundle)
        }
        activeHomeAdapter2 = ActiveHomeAdapter(mContext, listActive2)
        activeHomeAdapter2.setOnItemClickListener { _, _, i ->
            val bundle = Bundle()
            bundle.putString("id", listActive2[i].id)
            ActivityUtils.openActivity(mContext, ActiveDetailActivity::class.java, bundle)
        }
        recyclerActive.adapter = activeHomeAdapter
        recyclerActive2.adapter = activeHomeAdapter2
        // With nested scrolling off, flings go to the enclosing scroll container, so both grids
        // scroll with the page. Fixed size skips re-measuring the RecyclerView when items change.
        recyclerActive.setHasFixedSize(true)
        recyclerActive.isNestedScrollingEnabled = false
        recyclerActive2.setHasFixedSize(true)
        recyclerActive2.isNestedScrollingEnabled = false
        textCity.setOnClickListener {
            val intent = Intent(mContext, CityListActivity::class.java)
            // Started from the fragment itself, so the result arrives in this fragment's
            // onActivityResult under 4673 and reloads data for the chosen city.
            startActivityForResult(intent, 4673)
        }
        textMore.setOnClickListener {
            val bundle = Bundle()
            // The "mode" extra tells ActiveListActivity which list to show; textMore2 below passes
            // TYPE_全国 instead.
            bundle.putInt("mode", ActiveListActivity.TYPE_推荐)
            ActivityUtils.openActivity(mContext, ActiveListActivity::class.java, bundle)
        }
        textMore2.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("mode", ActiveListActivity.TYPE_全国)
            ActivityUtils.openActivity(mContext, ActiveListActivity::class.java, bundle)
        }
        // This is bound to the view's lifecycle, so updates stop when the view is destroyed. Null
        // users leave the label unchanged.
        MyApplication.instance.liveUser.observe(viewLifecycleOwner, Observer<UserModel> { t ->
            if (null != t) {
                textCity.text = t.cityConfig.name
            }
        })
        // Data loads before the city check, so the first requests go out with whatever adcode the
        // user has, even an empty one or "0". Picking a city later triggers initData again through
        // 4673.
        initData()
        val adcode = MyApplication.instance.user?.adcode ?: ""
        // A null user or null adcode becomes "" and prompts, as does the literal "0". Any other
        // non-empty code skips the picker.
        if (TextUtils.isEmpty(adcode) || (MyApplication.instance.user?.adcode == "0")) {
            ToastUtil.showShort("请先选择您所在的城市")
            val intent = Intent(mContext, CityListActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            startActivityForResult(intent, 4673)
        }
    }

    fun initData() {
        // Only a user whose user_type equals UserModel.TYPE_队长 gets "发布活动". Anyone else, including
        // a null user, gets "加入战队" back, so repeated calls switch the label either way. The icon
        // stays img_join_team in both cases.
        if (MyApplication.instance.user != null && MyApplication.instance.user?.user_type == UserModel.TYPE_队长) {
            listItems[2] = TextImageModel("发布活动",R.drawable.img_join_team)
            homeItemAdapter.notifyDataSetChanged()
        } else {
            listItems[2] = (TextImageModel("加入战队",R.drawable.img_join_team))
            homeItemAdapter.notifyDataSetChanged()
        }
        page = 1
        initActive()
        initBanner()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked, so returning from the picker reloads even if no city was
        // chosen.
        if (requestCode == 4673) initData()
    }

    /**
     * Parses a server response. Code 0 yields the parsed data, code 20 sends the user back to login,
     * code 999 asks for the profile to be completed; otherwise the server message is shown.
     */
    private inline fun <reified T : Any> getResultData(byts: ByteArray, url: String?): T? {
        // The host activity is taken from mContext when it is an AppCompatActivity or a Fragment.
        // Otherwise it stays null and the NO_DATA branch falls back to mContext.startActivity.
        var activity: AppCompatActivity? = null
        val target: Any = mContext
        if (target is AppCompatActivity) {
            activity = target
        } else if (target is Fragment) {
            activity = target.activity as AppCompatActivity
        }
        // The bytes are decoded with the platform default charset before PublicModel splits out
        // code, message and data.
        val json = String(byts, Charset.defaultCharset())
        val result = PublicModel.forjson(json)
        Logger.d(url)
        Logger.json(json)
        when (result.code) {
            // Reified T lets kotson's fromJson build a full type token, so nested generics such as
            // ListsModel<BannerModel> deserialize with their element types.
            RiceHttpK.SUCCESS -> return StringNullAdapter.gson.fromJson<T>(result.data)
            RiceHttpK.NO_TOKEN -> {
                ToastUtil.showShort("请先登录")
                MyApplication.instance.clear()
                val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                // NEW_TASK is required to start an activity from the application context.
                // CLEAR_TASK empties the back stack, so the launcher becomes the only screen after
                // the session is cleared on the line above.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                val bundle = Bundle()
                bundle.putBoolean("toMain", true)
                intent.putExtras(bundle)
                if (!ActivityUtils.getTopActivity(MyApplication.instance)
                        .contains("com.belsara.klubrun.activity.LauncherActivity")) {
                    MyApplication.instance.startActivity(intent)
                }
            }
            RiceHttpK.NO_DATA -> {
                ToastUtil.showLong("请先完善资料")
                val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                if (!ActivityUtils.getTopActivity(MyApplication.instance)
                        .contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                    if (activity != null) {
                        activity.startActivityForResult(intent, 4672)
                    } else {
                        mContext.startActivity(intent)
                    }
                }
            }
            else -> ToastUtil.showShort(result.message)
        }
        // Every non-success branch, including the navigation ones, ends here, so callers only need
        // a null check.
        return null
    }

    private fun initBanner() {
        Http.post {
            url = RiceHttpK.getUrl("carousel-list")
            params {
                // user must be non-null here, or the request throws before it is sent.
                minus("access_token", MyApplication.instance.user!!.access_token)
            }
            onSuccess { data: ByteArray ->
                val result = getResultData<ListsModel<BannerModel>>(data, url)
                if (null != result) {
                    banners.clear()
                    banners.addAll(result.lists)
                    // Setting the offscreen limit to the banner count keeps every page alive. The
                    // negative dp_26 margin overlaps neighbouring pages so they show at the edges,
                    // where ScalePageTransformer resizes them. A fresh adapter is built on each
                    // load.
                    bannerViewPager.setOffscreenPageLimit(banners.size)
                    bannerViewPager.setPageMargin(-mContext.resources.getDimensionPixelOffset(R.dimen.dp_26))
                    bannerViewPager.setPageTransformer(true, ScalePageTransformer(true))
                    val bannerAdapter = BannerAdapter(mContext, banners)
                    bannerViewPager.adapter = bannerAdapter
                    bannerViewPager.startAutoScroll()
                }
            }
            onFail { error: VolleyError ->
                var message = error.message
                // A message containing "java", such as an exception class name, is logged and
                // replaced with the generic "未知错误" toast. Other messages are shown as they are,
                // and a null message reaches showShort as null.
                if ((error.message ?: "").contains("java")) {
                    Logger.e(message ?: "")
                    message = "未知错误"
                }
                ToastUtil.showShort(message)
            }
        }
    }

    private fun initActive() {
        Http.post {
            url = RiceHttpK.getUrl("home-data")
            params {
                // Both parameters dereference user, so a null user throws here before the request
                // is sent, just as in initBanner.
                minus("access_token", MyApplication.instance.user!!.access_token)
                minus("adcode", MyApplication.instance.user!!.adcode)
            }
            onSuccess { data: ByteArray ->
                val result = getResultData<HomeDataModel<ActiveModel<TicketModel>>>(data, url)
                if (null != result) {
                    listActive.clear()
                    // The first grid, recyclerActive, whose "more" link opens TYPE_推荐, is filled
                    // from lists2. recyclerActive2 is filled from lists1.
                    listActive.addAll(result.lists2)
                    activeHomeAdapter.notifyDataSetChanged()
                    listActive2.clear()
                    listActive2.addAll(result.lists1)
                    activeHomeAdapter2.notifyDataSetChanged()
                }
            }
            onFail { error: VolleyError ->
                var message = error.message
                // This uses the same message handling as initBanner's onFail.
                if ((error.message ?: "").contains("java")) {
                    Logger.e(message ?: "")
                    message = "未知错误"
                }
                ToastUtil.showShort(message)
            }
        }
    }

    /**
     * Supplies the layout resource for this fragment, from which the synthetic view references
     * such as recyclerItem and bannerViewPager are resolved.
     */
    override fun getContentViewLayoutID(): Int {
        return R.layout.fragment_home
    }
}
