// Stand-in for the dubhe image selector (com.dubhe.imageselector): a camera/album menu that hands the picked image back as a local file path.
package com.dubhe.imageselector

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.util.WeakHashMap

class ImageSelector private constructor(private val activity: Activity) {
    private var enableClip = false
    private val items = mutableListOf<ImgTextOptionModel>()
    private var processFinishListener: OnProcessFinishListener? = null
    private var customItemClickListener: OnCustomItemClickListener? = null

    fun interface OnProcessFinishListener {
        fun onProcessFinish(path: String)
    }

    fun interface OnCustomItemClickListener {
        fun onCustomItemClick(text: String, position: Int)
    }

    /** With clipping on, the picked image is cut to its centre square. */
    fun setEnableClip(enable: Boolean) = apply { enableClip = enable }

    /** Only the centre-square clip exists here, so the mode changes nothing. */
    @Suppress("UNUSED_PARAMETER")
    fun setClipMode(mode: Int) = this

    fun addItem(item: ImgTextOptionModel) = apply { items.add(item) }

    fun setOnProcessFinishListener(listener: OnProcessFinishListener) = apply { processFinishListener = listener }

    fun setOnCustomItemClickListener(listener: OnCustomItemClickListener) = apply { customItemClickListener = listener }

    /** Offers camera, album and the added items; camera and album answer through onHeaderResult. */
    fun showImageSelectMenu() {
        val labels = listOf(CAMERA, ALBUM) + items.map { it.text }
        AlertDialog.Builder(activity)
            .setItems(labels.toTypedArray()) { _, which ->
                when (which) {
                    0 -> activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
                    1 -> activity.startActivityForResult(
                        Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
                        REQUEST_ALBUM
                    )
                    else -> customItemClickListener?.onCustomItemClick(labels[which], which - 2)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** To be called from the activity's onActivityResult; other request codes are ignored. */
    fun onHeaderResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK || data == null) return
        val file = when (requestCode) {
            REQUEST_ALBUM -> data.data?.let { copyToCache(it) }
            REQUEST_CAMERA -> (data.extras?.get("data") as? Bitmap)?.let { writeJpeg(it) }
            else -> return
        } ?: return
        val result = if (enableClip) clipSquare(file) else file
        processFinishListener?.onProcessFinish(result.path)
    }

    fun clear() {
        instances.remove(activity)
    }

    private fun newFile(ext: String) =
        File(File(activity.cacheDir, "image_selector").apply { mkdirs() }, "img_${System.currentTimeMillis()}.$ext")

    private fun copyToCache(uri: Uri): File? {
        val ext = activity.contentResolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?: MimeTypeMap.getFileExtensionFromUrl(uri.toString()).ifEmpty { "jpg" }
        val input = activity.contentResolver.openInputStream(uri) ?: return null
        val file = newFile(ext)
        input.use { i -> file.outputStream().use { i.copyTo(it) } }
        return file
    }

    private fun writeJpeg(bitmap: Bitmap): File {
        val file = newFile("jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    private fun clipSquare(file: File): File {
        val bitmap = BitmapFactory.decodeFile(file.path) ?: return file
        val side = minOf(bitmap.width, bitmap.height)
        return writeJpeg(Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side))
    }

    companion object {
        private const val REQUEST_CAMERA = 7101
        private const val REQUEST_ALBUM = 7102
        private const val CAMERA = "拍照"
        private const val ALBUM = "从相册选择"
        private val instances = WeakHashMap<Activity, ImageSelector>()

        /** One selector per activity, so settings made in initView hold for later menu use. */
        @JvmStatic
        fun getInstance(activity: Activity): ImageSelector = instances.getOrPut(activity) { ImageSelector(activity) }
    }
}
