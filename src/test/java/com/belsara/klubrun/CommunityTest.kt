/*
 * Robolectric tests for the community screens: the paged feed, post detail with images, video and
 * comments, comment threads and the received-comments inbox, publishing images or video, and the
 * full-screen image viewer. Test data is seeded through the in-process Backend with the same
 * requests the app sends, posting as another runner by default, and checked afterwards in state.
 * Generated PNGs are put in state.files and served under the uploads URL, so pages and downloads
 * load real bytes. Graphics run in native mode so bitmaps hold real pixels, which the compression,
 * cover-frame and viewer checks read. Most tests call ready() first, since detail needs system
 * info and the push token.
 */
package com.belsara.klubrun

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.Backend
import com.belsara.klubrun.activity.DynamicDetailActivity
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.MainActivity
import com.belsara.klubrun.activity.PlayerActivity
import com.belsara.klubrun.activity.PublishDynamicActivity
import com.belsara.klubrun.activity.ShowImageActivity
import com.belsara.klubrun.activity.data.CommentActivity
import com.belsara.view.RiceToolbar
import com.liulishuo.filedownloader.services.FileDownloadService
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import kotlin.random.Random

/** Community: feed (J24), post detail (J25), comment threads (J26), publishing (J27), image viewer (J28). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityTest : AppTest() {
    /**
     * The default author for seeded posts and comments, so the signed-in runner sees them as
     * someone else's.
     */
    private val other = "13900000009"
    /**
     * Files put in state.files under a name are served at this prefix plus that name.
     */
    private val uploads get() = "http://127.0.0.1:${Backend.PORT}/uploads/"

    /** Signed in, with the system info and the push token the detail screen needs. */
    private fun ready(): String {
        val token = signIn()
        waitFor("system info") { app.systemInfo != null && app.deviceToken.isNotEmpty() }
        return token
    }

    /** A post in the city sent as the app sends it (by another runner unless a token is given); returns its id. */
    private fun addPost(content: String, vararg kv: Pair<String, Any>, token: String = state.tokenFor(other)): String {
        // The extra pairs, such as image or video URLs, are appended after the fixed fields; the
        // id comes from the last stored post, so the call must have added one.
        post("submit-community", "access_token" to token, "content" to content, "adcode" to "330100", *kv)
        return "${state.posts.last()["id"]}"
    }

    private fun addComment(postId: String, content: String, reply: String = "", token: String = state.tokenFor(other)): String {
        // An empty reply id makes a top-level comment; a comment id makes it a reply to that
        // comment.
        post("submit-comment", "access_token" to token, "community_id" to postId, "content" to content, "reply_comment_id" to reply)
        return "${state.comments.last()["id"]}"
    }

    /** Images on the backend, 40×30 photos; returns their URLs. */
    private fun images(vararg names: String) = names.map { state.files["$it.png"] = png("$it.png", 40).readBytes(); "$uploads$it.png" }

    private fun row(recycler: RecyclerView, i: Int): View {
        // A row exists only once it is bound and laid out, so this waits for its view holder
        // first.
        waitFor("row $i") { recycler.findViewHolderForAdapterPosition(i) != null }
        return recycler.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.recycler)

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun type(a: Activity, id: Int, s: String) = a.findViewById<TextView>(id).setText(s)

    /** The toolbar's action (icon or text) on the right. */
    private fun ok(toolbar: RiceToolbar) = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
        .first { (it.javaClass == ImageView::class.java || it.javaClass == TextView::class.java) && it.visibility == View.VISIBLE }

    private fun detail(id: String): DynamicDetailActivity {
        val d = start<DynamicDetailActivity>(Intent(app, DynamicDetailActivity::class.java).putExtra("id", id))
        // model is set once the post has loaded, so callers can read its fields right away.
        waitFor("post") { d.model != null }
        return d
    }

    private fun banner(d: Activity) = d.findViewById<ViewGroup>(R.id.banner)

    /**
     * setup() takes MainActivity through create, start and resume so its fragments have views.
     */
    private fun main(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Android starts the service FileDownloader asks for; Robolectric only records the request, so the test starts it. */
    private fun runDownloadService() {
        val name = FileDownloadService.SharedMainProcessService::class.java.name
        var request: Intent? = null
        // Each read of nextStartedService consumes one request, so unrelated requests are skipped
        // until FileDownloader's own.
        waitFor("download service request") { request = shadowOf(app).nextStartedService; request?.component?.className == name }
        // Delivers the recorded intent, as Android would after starting the service.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService::class.java, request).create().startCommand(0, 1)
    }

    /** A photo of noise, [w] wide: a large one is well over the 100 KB Luban leaves as it is. */
    private fun png(name: String, w: Int = 64) = File(app.cacheDir, name).apply {
        // Height is w*3/4, so w=400 gives 400×300 and w=64 gives 64×48.
        val photo = Bitmap.createBitmap(w, w * 3 / 4, Bitmap.Config.ARGB_8888)
        // OR with Color.BLACK makes every pixel opaque while keeping random colours, so the PNG
        // barely compresses and a 400-wide one stays large.
        photo.setPixels(IntArray(w * w * 3 / 4) { Random.nextInt() or Color.BLACK }, 0, w, 0, 0, w, w * 3 / 4)
        outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // ------------------------------------------------------------------ J24 feed

    @Test
    fun feedPagesRefreshesAndOpensAPost() {
        ready()
        for (i in 1..11) addPost("帖子$i")
        // A comment on the newest post makes row 0 show a comment count of 1.
        addComment("${state.posts.last()["id"]}", "沙发")
        val screen = main()
        val main = screen.get()
        click(main.findViewById(R.id.llCommunity))
        val feed = main.communityFragment
        val refresh = feed.requireView().findViewById<SmartRefreshLayout>(R.id.refresh)
        val list = feed.requireView().findViewById<RecyclerView>(R.id.recycler)
        waitFor("page 1") { feed.listDynamic.size == 10 }
        settle()                                         // the tab switch loads page 1 a second time
        // Row 0 lists content, author nickname, the comment label and the count, newest post
        // first.
        assertEquals(listOf("帖子11", "跑友0009", "评论 ", "1"), texts(row(list, 0)))
        refresh.autoLoadMore()
        waitFor("page 2") { feed.listDynamic.size == 11 && !refresh.isLoading }
        assertEquals("帖子1", feed.listDynamic.last().content)
        refresh.autoRefresh()
        waitFor("page 1 again") { feed.listDynamic.size == 10 && !refresh.isRefreshing }
        // Row 1 is the second-newest post, 帖子10.
        click(row(list, 1))
        val d = next(main, DynamicDetailActivity::class.java)
        waitFor("detail") { text(d, R.id.textContent) == "帖子10" }
        // initData is called and the screen destroyed while the state lock is held, covering a
        // reply that arrives after the feed is gone.
        synchronized(state) { feed.initData(); screen.pause().stop().destroy() } // left before the server answers
        settle()
    }

    // ------------------------------------------------------------------ J25 post detail

    @Test
    fun postShowsImagesAndCommentsAndTakesAComment() {
        ready()
        // Two image URLs joined by a comma give a banner pager with two pages.
        val id = addPost("西湖晨跑", "image" to images("a", "b").joinToString(","))
        val first = addComment(id, "第1条")
        addComment(id, "回复1", first)
        // Eleven top-level comments in all, since 回复1 is a reply, so the first page holds ten and
        // load-more adds one.
        for (i in 2..11) addComment(id, "第${i}条")
        val d = detail(id)
        assertEquals("跑友0009", text(d, R.id.textTitle))
        assertEquals(View.VISIBLE, banner(d).visibility)
        assertEquals(2, (banner(d).getChildAt(0) as ViewPager).adapter!!.count)
        waitFor("comments") { d.listComments.size == 10 }
        // Comments run oldest first; a reply is shown under its parent with the replier's name
        // before a full-width colon.
        assertEquals(listOf("跑友0009", "", "第1条", "跑友0009：回复1"), texts(row(rows(d), 0)).take(4))
        assertEquals(10, rows(d).childCount)                    // the whole page is laid out
        click(d.findViewById<View>(R.id.textLoadMore))
        waitFor("more comments") { d.listComments.size == 11 }
        type(d, R.id.editComment, "加油")
        click(d.findViewById<View>(R.id.textPushComment))
        waitFor("sent") { toast() == "评论成功" }
        assertEquals("", text(d, R.id.editComment))
        val sent = state.comments.last()
        // community_id is stored as a number, so the string id is converted before comparing.
        assertEquals(listOf("加油", id.toInt(), state.user("13800000001")!!["id"]), listOf(sent["content"], sent["community_id"], sent["user_id"]))
    }

    @Test
    fun shareSendsTheLinkAndReportSendsTheChosenReason() {
        ready()
        val id = addPost("举报我", "image" to images("a")[0])
        val d = detail(id)
        click(d.findViewById<View>(R.id.imgShare))
        val share = latestDialog()
        val targets = share.findViewById<RecyclerView>(R.id.recycler)
        click(row(targets, 2))                                  // 微信好友
        val chooser = shadowOf(d).nextStartedActivity
        // Sharing starts a chooser; the inner intent's text ends with the deep link for this post.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            .endsWith("klubrunforhtml://klubruncommunity?ID=$id"))
        click(d.findViewById<View>(R.id.imgShare))
        click(row(latestDialog().findViewById(R.id.recycler), 4)) // 举报
        val reasons = latestDialog().findViewById<ViewGroup>(R.id.riceOptions)
        // Five report reasons in this order; the one tapped is stored as its position plus one, so
        // child 1 becomes "2".
        assertEquals(listOf("色情低俗", "广告骚扰", "政治敏感", "违法犯罪", "其他"), texts(reasons))
        click(reasons.getChildAt(1))
        waitFor("reported") { toast() == "举报成功" }
        assertEquals(listOf(id.toInt(), "2"), state.reports.single().let { listOf(it["community_id"], it["report_type_id"]) })
    }

    @Test
    fun deepLinkOpensAVideoPostThatPlaysInThePlayer() {
        ready()
        val id = addPost("视频帖", "video" to "${uploads}v.mp4", "image" to "${uploads}v.jpg")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("klubrunforhtml://klubruncommunity?ID=$id")).setClass(app, DynamicDetailActivity::class.java)
        val d = start<DynamicDetailActivity>(link)
        waitFor("post") { text(d, R.id.textContent) == "视频帖" }
        // A post with a video shows the video frame and leaves the banner INVISIBLE even though it
        // has a cover image.
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.frameVideo).visibility)
        assertEquals(View.INVISIBLE, banner(d).visibility)
        click(d.findViewById<View>(R.id.frameVideo))
        // The player receives the video URL in the url extra.
        assertEquals("${uploads}v.mp4", next(d, PlayerActivity::class.java).intent.getStringExtra("url"))
    }

    @Test
    fun detailRulesNeedASignedInUserAndAComment() {
        ready()
        val id = addPost("帖子")
        val d = detail(id)
        click(d.findViewById<View>(R.id.textPushComment))
        // An empty comment is refused on the spot, with nothing sent to the backend.
        assertEquals("请输入评论内容", toast())
        assertEquals(0, state.comments.size)
        // After app.clear() nobody is signed in, so the deep link shows a toast, finishes and
        // opens LauncherActivity.
        app.clear()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("klubrunforhtml://klubruncommunity?ID=$id")).setClass(app, DynamicDetailActivity::class.java)
        val signedOut = start<DynamicDetailActivity>(link)
        assertEquals("请先登录", toast())
        assertTrue(signedOut.isFinishing)
        assertEquals(LauncherActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    // ------------------------------------------------------------------ J26 comment threads

    @Test
    fun commentThreadShowsRepliesAndTakesAReply() {
        ready()
        val id = addPost("帖子")
        val top = addComment(id, "楼主好")
        // The reply comes from a third runner, so the thread holds two authors.
        addComment(id, "谢谢", top, token = state.tokenFor("13700000007"))
        val d = detail(id)
        // The detail list counts only the top-level comment.
        waitFor("comments") { d.listComments.size == 1 }
        click(row(rows(d), 0))
        val thread = next(d, CommentActivity::class.java)
        waitFor("replies") { thread.listDatas.size == 2 }
        assertEquals("评论详情", thread.findViewById<RiceToolbar>(R.id.toolbar).title)
        // The thread screen lists the top comment and its reply as separate rows, and the top row
        // carries no nested children.
        assertEquals(listOf("楼主好", "谢谢"), thread.listDatas.map { it.content })
        assertEquals(0, thread.listDatas[0].children.size)
        type(thread, R.id.editComment, "同意")
        click(thread.findViewById<View>(R.id.textPushComment))
        waitFor("reply sent") { toast() == "评论成功" }
        val reply = state.comments.last()
        // A reply from the thread screen is sent with the top comment's id and the post's id.
        assertEquals(listOf("同意", top.toInt(), id.toInt()), listOf(reply["content"], reply["reply_comment_id"], reply["community_id"]))
    }

    @Test
    fun commentsIReceivedAreMarkedReadAndOpenTheirPost() {
        val me = ready()
        // The post is the signed-in runner's own, so another runner's comment on it lands in that
        // runner's inbox.
        val id = addPost("我的帖子", token = me)
        addComment(id, "赞")
        val main = main().get()
        click(main.mineFragment.requireView().findViewById(R.id.constraintComment))
        val inbox = next(main, CommentActivity::class.java)
        waitFor("received") { inbox.listDatas.size == 1 }
        assertEquals("我收到的评论", inbox.findViewById<RiceToolbar>(R.id.toolbar).title)
        // In inbox mode the comment input bar is GONE and each unread item shows a dot.
        assertEquals(View.GONE, inbox.findViewById<View>(R.id.llComment).visibility)
        val item = row(rows(inbox), 0)
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.imgUnread).visibility)
        click(item)
        // A tap marks the comment read on the backend and in the local list, then opens its post.
        waitFor("read") { state.comments.last()["is_read"] == 1 && inbox.listDatas[0].is_read == 1 }
        assertEquals(id, next(inbox, DynamicDetailActivity::class.java).id)
    }

    // ------------------------------------------------------------------ J27 publish

    private fun openPublish(): Pair<ActivityController<MainActivity>, PublishDynamicActivity> {
        val mc = main()
        click(mc.get().findViewById(R.id.llCommunity))
        val feed = mc.get().communityFragment
        // The feed toolbar's right-hand action opens the publish screen.
        click(ok(feed.requireView().findViewById(R.id.toolbar)))
        return mc to next(mc.get(), PublishDynamicActivity::class.java)
    }

    /** Taps the add tile and picks [item] of the selector menu (0 camera, 1 album, 2 视频). */
    private fun pick(p: PublishDynamicActivity, item: Int, file: File) {
        // images holds uploaded URLs with "" at the end as the add tile, so the tile's position is
        // the index of "".
        click(row(p.findViewById(R.id.recyclerImg), p.images.indexOf("")))
        shadowOf(latestDialog() as AlertDialog).clickOnItem(item)
        val request = shadowOf(p).nextStartedActivityForResult
        // Album and video picks both go through ACTION_GET_CONTENT; the result is delivered by
        // hand with the file's URI.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(p).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun imagePostIsCompressedUploadedAndShowsInTheFeed() {
        ready()
        val (mc, p) = openPublish()
        // A 400×300 noise photo is large enough that Luban re-encodes it rather than leaving it as
        // it is.
        pick(p, 1, png("run.png", 400))
        // Size 2 means one uploaded URL plus the add tile.
        waitFor("uploaded") { p.images.size == 2 }
        val url = p.images[0]
        assertTrue(url.startsWith(uploads) && url.endsWith(".jpg"))  // Luban's JPEG copy
        type(p, R.id.edit, "今天跑了十公里")
        click(ok(p.findViewById(R.id.toolbar)))
        waitFor("published") { p.isFinishing }
        val saved = state.posts.single()
        // The image field comes back as a list with the one URL, and the post is filed under the
        // user's city code.
        assertEquals(listOf("今天跑了十公里", listOf(url), "330100"), listOf(saved["content"], saved["image"], saved["adcode"]))
        // Returning to MainActivity through a full restart makes the feed reload, with the new
        // post first.
        mc.pause().stop().restart().start().resume()
        val feed = mc.get().communityFragment
        waitFor("in the feed on return") { feed.listDynamic.firstOrNull()?.content == "今天跑了十公里" }
    }

    @Test
    fun videoPostUploadsTheVideoAndItsCover() {
        ready()
        val (_, p) = openPublish()
        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        // A frame registered for the file path lets the app take a cover image from the clip.
        ShadowMediaMetadataRetriever.addFrame(video.absolutePath, 1000, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888))
        pick(p, 2, video)
        waitFor("cover uploaded") { p.videoCover.isNotEmpty() }
        // The cover is written to the cache as OriPicture/<clip name>.png before it is uploaded.
        assertTrue(File(app.cacheDir, "OriPicture/clip.png").length() > 0)
        // After a video pick images holds only the video URL, with no add tile.
        val videoUrl = p.images.single()
        assertTrue(videoUrl.endsWith(".mp4"))
        // The backend received all 4096 bytes of the clip unchanged.
        assertEquals(4096, state.files[videoUrl.substringAfterLast('/')]!!.size)
        type(p, R.id.edit, "跑步视频")
        click(ok(p.findViewById(R.id.toolbar)))
        waitFor("published") { p.isFinishing }
        val saved = state.posts.single()
        // The video URL goes in video, and the cover alone goes in image as a one-item list.
        assertEquals(listOf(videoUrl, listOf(p.videoCover)), listOf(saved["video"], saved["image"]))
    }

    @Test
    fun publishNeedsTextAndAnImageOrVideo() {
        ready()
        val (_, p) = openPublish()
        click(ok(p.findViewById(R.id.toolbar)))
        // With no text the post is refused before images are checked.
        assertEquals("说点什么吧", toast())
        pick(p, 1, png("one.png"))
        waitFor("uploaded") { p.images.size == 2 }
        click(row(p.findViewById(R.id.recyclerImg), 0))                         // an image tile: delete it
        click(latestDialog().findViewById(R.id.riceOk))
        // Confirming the delete leaves only the add tile.
        assertEquals(listOf(""), p.images)
        type(p, R.id.edit, "没有图")
        click(ok(p.findViewById(R.id.toolbar)))
        // Text alone is refused too, and nothing reaches the backend.
        assertEquals("请选择动态图片或视频", toast())
        assertEquals(0, state.posts.size)
    }

    // ------------------------------------------------------------------ J28 image viewer

    @Test
    fun viewerFollowsThePagerAndSavesTheImageOnScreen() {
        ready()
        val urls = images("p1", "p2", "p3")
        val d = detail(addPost("三张图", "image" to urls.joinToString(",")))
        val pages = banner(d).getChildAt(0) as ViewPager
        waitFor("banner pages") { pages.childCount > 0 }
        click(pages.getChildAt(0))
        val v = next(d, ShowImageActivity::class.java)
        // Tapping banner page 0 opens the viewer at position 0 with all three URLs.
        assertEquals(0, v.intent.getIntExtra("position", -1))
        assertEquals(urls, v.intent.getStringArrayListExtra("url"))
        // The counter reads position plus one, a space, then a slash and the total, so item 2
        // shows "3 /3".
        assertEquals("1 /3", text(v, R.id.textNum))
        val viewer = v.findViewById<ViewPager>(R.id.viewpager_show_image)
        viewer.currentItem = 2
        assertEquals("3 /3", text(v, R.id.textNum))
        fun drawn(i: Int) = ((viewer.getChildAt(i) as ImageView).drawable as? BitmapDrawable)?.bitmap
        // Waits until every page the pager currently holds has decoded its bitmap.
        waitFor("drawn") { (0 until viewer.childCount).all { drawn(it) != null } }
        // 40/30 ≈ 1.33 within 0.01: the photo is scaled to the screen with its aspect ratio kept.
        for (i in 0 until viewer.childCount) assertEquals(40.0 / 30, drawn(i)!!.width.toDouble() / drawn(i)!!.height, 0.01)  // the photo, scaled to the screen
        click(v.findViewById<View>(R.id.btn_download))
        runDownloadService()
        // The save path adds .jpg to the file name, p3.png becomes p3.png.jpg, yet the saved bytes
        // equal the served PNG.
        val saved = File(Environment.getExternalStorageDirectory(), "wohe/image/p3.png.jpg")
        waitFor("saved") { toast()?.startsWith("图片已保存在") == true }
        assertTrue(state.files["p3.png"]!!.contentEquals(saved.readBytes()))
    }
}
