// Stand-in for the Kolley HTTP DSL (com.ohmerhe.kolley.request): form and multipart POSTs sent through Volley.
package com.ohmerhe.kolley.request

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.Volley
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLConnection

object Http {
    private const val TIMEOUT_MS = 30_000
    private var queue: RequestQueue? = null

    fun init(context: Context) {
        queue = Volley.newRequestQueue(context.applicationContext)
    }

    fun post(block: RequestWrapper.() -> Unit) = send(RequestWrapper().apply(block))

    /** Sent the same way as post: a POST with form fields. */
    fun getPost(block: RequestWrapper.() -> Unit) = send(RequestWrapper().apply(block))

    private fun send(wrapper: RequestWrapper) {
        val q = queue ?: throw IllegalStateException("Http.init(context) must be called first")
        wrapper.start()
        val request = PostRequest(wrapper)
        request.retryPolicy = DefaultRetryPolicy(TIMEOUT_MS, 0, 1f)
        request.setShouldCache(false)
        q.add(request)
    }
}

class RequestPairs {
    val pairs = LinkedHashMap<String, String>()

    infix operator fun String.minus(value: String) {
        pairs[this] = value
    }

    @JvmName("minusPair")
    fun minus(key: String, value: String) {
        pairs[key] = value
    }
}

class RequestWrapper {
    var url: String = ""
    internal val formPairs = RequestPairs()
    internal val filePairs = RequestPairs()
    private var startBlock: () -> Unit = {}
    private var successBlock: (ByteArray) -> Unit = {}
    private var failBlock: (VolleyError) -> Unit = {}
    private var finishBlock: () -> Unit = {}

    fun params(block: RequestPairs.() -> Unit) = formPairs.block()
    fun files(block: RequestPairs.() -> Unit) = filePairs.block()
    fun onStart(block: () -> Unit) { startBlock = block }
    fun onSuccess(block: (ByteArray) -> Unit) { successBlock = block }
    fun onFail(block: (VolleyError) -> Unit) { failBlock = block }
    fun onFinish(block: () -> Unit) { finishBlock = block }

    internal fun start() = startBlock()
    internal fun succeed(data: ByteArray) { successBlock(data); finishBlock() }
    internal fun fail(error: VolleyError) { failBlock(error); finishBlock() }
}

/** A POST whose body is the form fields, or multipart/form-data when files are given. */
private class PostRequest(private val wrapper: RequestWrapper) :
    Request<ByteArray>(Method.POST, wrapper.url, Response.ErrorListener { wrapper.fail(it) }) {
    private val boundary = "----KolleyBoundary" + System.nanoTime()

    override fun getParams(): MutableMap<String, String> = wrapper.formPairs.pairs

    override fun getBodyContentType(): String =
        if (wrapper.filePairs.pairs.isEmpty()) super.getBodyContentType()
        else "multipart/form-data; boundary=$boundary"

    override fun getBody(): ByteArray? {
        if (wrapper.filePairs.pairs.isEmpty()) return super.getBody()
        val out = ByteArrayOutputStream()
        fun line(s: String) = out.write((s + "\r\n").toByteArray(Charsets.UTF_8))
        for ((key, value) in wrapper.formPairs.pairs) {
            line("--$boundary")
            line("Content-Disposition: form-data; name=\"$key\"")
            line("")
            line(value)
        }
        for ((key, path) in wrapper.filePairs.pairs) {
            val file = File(path)
            line("--$boundary")
            line("Content-Disposition: form-data; name=\"$key\"; filename=\"${file.name}\"")
            line("Content-Type: " + (URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"))
            line("")
            out.write(file.readBytes())
            line("")
        }
        line("--$boundary--")
        return out.toByteArray()
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> =
        Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: ByteArray) = wrapper.succeed(response)
}
