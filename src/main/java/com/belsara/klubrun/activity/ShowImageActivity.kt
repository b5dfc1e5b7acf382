/*
 * Shows a list of image URLs as a swipeable full-screen gallery and can save the visible image to
 * external storage. getIntentData reads the URL list and the starting index and sets up the status
 * bar. initView wires the download and close buttons and then builds the pager. The page listener
 * keeps position in step with the visible page, so downloadImage always saves the image on screen.
 * When a download finishes, a media-scan broadcast is sent so the saved file shows up in the
 * device gallery.
 */
package com.belsara.klubrun.activity

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.WindowManager
import androidx.viewpager.widget.ViewPager
import com.gyf.barlibrary.ImmersionBar
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.orhanobut.logger.Logger
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.widget.ClickableViewPager
import com.belsara.klubrun.widget.PinchImageView
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import kotlinx.android.synthetic.main.show_image_layout.*
import java.io.File
import com.belsara.klubrun.web.RiceHttpK

class ShowImageActivity : BaseActivity() {

    /**
     * Relative image paths; createImage prefixes each one with RiceHttpK.base_url before loading
     * it.
     */
    private var list_bannerurl: List<String> = ArrayList()
    private lateinit var imageAdapter: ImageAdapter
    /**
     * Index of the visible page. It starts from the "position" extra, changes on every page switch
     * and selects the URL to download.
     */
    private var position: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.show_image_layout
    }

    companion object {
        /**
         * Same key that getIntentData passes to getStringArrayListExtra.
         */
        const val URL = "url"
    }

    override fun initStatusBar() {
        // Black status and navigation bars suit the dark full-screen image view.
        ImmersionBar.with(this).statusBarColor(R.color.black).navigationBarColor(R.color.black)
            .flymeOSStatusBarFontColor(R.color.black)
            .fitsSystemWindows(true) //使用该属性必须指定根布局Android:fitsSystemWindows=“true”
            .keyboardEnable(true)
            .keyboardMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)  //单独指定软键盘模式
            .setOnKeyboardListener { isPopup, keyboardHeight ->

            }
            .init()
    }


    override fun getIntentData() {
        initStatusBar()
        if (intent != null) {
            this.list_bannerurl =
                intent.getStringArrayListExtra("url") as ArrayList<String>
            // When no "position" extra is present, the gallery opens on the first image.
            this.position = intent.getIntExtra("position", 0)
        }
    }


    override fun initView() {
        btn_download.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                downloadImage()
            }
        })
        image_btn_close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        initData()
    }

    private fun downloadImage() {
        // Images are stored in a fixed folder on shared external storage, created on first use
        // together with any missing parent folders.
        var dir = Environment.getExternalStorageDirectory().absolutePath + "/wohe/image/"
        if (!File(dir).exists()) {
            File(dir).mkdirs()
        }
        FileDownloader.setup(mContext)
        // The file name comes from the URL of the current page plus a ".jpg" suffix, so saving the
        // same image again targets the same path.
        var fileName = dir + "/" + TextUtils.getFileName(list_bannerurl[position]) + ".jpg"
        // The download reads the original URL from the list, not the base_url-prefixed one used
        // for display.
        FileDownloader.getImpl().create(list_bannerurl[position])
            .setPath(fileName).setListener(object : FileDownloadListener() {
                override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                    Logger.d("pending")
                }

                override fun connected(
                    task: BaseDownloadTask?,
                    etag: String?,
                    isContinue: Boolean,
                    soFarBytes: Int,
                    totalBytes: Int
                ) {
                    Logger.d("connected")
                }

                override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                    Logger.d("progress" + soFarBytes + "/" + totalBytes)
                }

                override fun blockComplete(task: BaseDownloadTask?) {
                    Logger.d("blockComplete")
                }

                override fun retry(
                    task: BaseDownloadTask?,
                    ex: Throwable?,
                    retryingTimes: Int,
                    soFarBytes: Int
                ) {
                    Logger.d("retry")
                }

                override fun completed(task: BaseDownloadTask) {
                    // The success toast is posted to the main thread through runOnUiThread.
                    this@ShowImageActivity.runOnUiThread(object : Runnable {
                        override fun run() {
                            ToastUtil.showShort("图片已保存在" + dir)
                        }

                    })

                    val sourceFile = File(fileName)
                    val photoUri = Uri.fromFile(sourceFile)
                    //发送广播通知相册
                    val scannerIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri)
                    sendBroadcast(scannerIntent)
                    Logger.d("completed")
                }

                override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                    Logger.d("paused")
                }

                override fun error(task: BaseDownloadTask, e: Throwable) {
                    e.printStackTrace()
                    Logger.e("error" + e)
                    // The failure toast also goes through runOnUiThread and points the user to the
                    // storage permission.
                    this@ShowImageActivity.runOnUiThread(object : Runnable {
                        override fun run() {
                            ToastUtil.showShort("保存失败，请检查是否授予了文件存储权限")
                        }
                    })
                }

                override fun warn(task: BaseDownloadTask) {
                    Logger.w("warn")
                }

            }).start()
    }

    protected fun initData() {
        // Every URL gets its own PinchImageView up front, and all of them are handed to the
        // adapter together.
        val images: ArrayList<PinchImageView> = ArrayList()
        initImages(images, list_bannerurl)
        imageAdapter = ImageAdapter(this, images)

        // Counter is one-based: starting at position 1 of 3 images shows "2 /3".
        textNum.setText((position + 1).toString() + " /" + images.size)

        viewpager_show_image.setAdapter(imageAdapter)
        // Tapping any image closes the viewer.
        viewpager_show_image.setOnItemClickListener(object : ClickableViewPager.OnItemClickListener {
            override fun onItemClick(position: Int) {
                finish()
            }
        })
        viewpager_show_image.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // The stored index is updated before the counter is redrawn, so a later download
                // saves the page now on screen.
                this@ShowImageActivity.position = position
                textNum.setText((position + 1).toString() + " /" + images.size)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
        // The pager opens on the requested image. The listener is attached first, so a change of
        // page here goes through onPageSelected too.
        viewpager_show_image.currentItem = position
    }

    private fun initImages(images: ArrayList<PinchImageView>, list: List<String>) {
        for (i in list.indices) {
            images.add(createImage(list[i]))
        }
    }


    private fun createImage(url: String): PinchImageView {
        val image = PinchImageView(this)
        GlideLoadUtils.getInstance()
            .glideLoad(
                mContext!!,
                TextUtils.getImgUrl(RiceHttpK.base_url, url),
                image
            );
        return image
    }

    override fun clear() {
    }
}
