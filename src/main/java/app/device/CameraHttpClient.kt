/*
 * Sends HTTP requests to a camera through four OkHttp clients that are built once in init and
 * differ in timeouts, interceptors and dispatchers; each public method picks one of them. The GET
 * helpers add an optional query string, build a Request, and then either execute it on the calling
 * thread or pass the Call to enqueue. enqueue bridges OkHttp's callback to a CompletableDeferred
 * and turns the body text into T through a ResponseConverter. Cancelling a returned Deferred
 * cancels its call. When singleTask is set, okHttpClient, uploadHttpClient and longClient each get
 * their own Dispatcher limited to one running request, while serviceOKHttpClient does not.
 */
package app.device

import android.util.Log
import app.core.Logger
import app.download.ProgressRequestBody
import app.download.UploadProgressListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 相机HTTP请求接口
 */
class CameraHttpClient(
    val singleTask: Boolean = false,
    val timeout: Int = 20
) {
    /**
     * Main client, with body logging and per-request read timeouts; getSync, getAsync,
     * getWithTimeout and getWithRequest use it, and it is the only client cancelAll reaches.
     */
    private val okHttpClient: OkHttpClient
    /**
     * Has 60-second connect, read and write timeouts; only uploadFirmware uses it.
     */
    private val longClient: OkHttpClient
    /**
     * Has a 15-second connect timeout and no interceptors, so it neither logs nor honours a
     * TimeoutConfig tag; getService uses it.
     */
    private val serviceOKHttpClient: OkHttpClient
    /**
     * Has three-minute timeouts; uploadWithRequest uses it.
     */
    private val uploadHttpClient: OkHttpClient

    /**
     * Read timeout in seconds, carried as a request tag so TimeoutInterceptor can pick it up.
     */
    class TimeoutConfig(val timeout: Int)
    class TimeoutInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val tag = request.tag()
            // When the tag is a TimeoutConfig, the rest of this call uses the tag's read timeout
            // instead of the client's; for example, with timeout = 20 and a tag of 5, a silent
            // camera fails after 5 seconds. Only okHttpClient installs this interceptor.
            return if (tag is TimeoutConfig) {
                val newChain = chain.withReadTimeout(tag.timeout, TimeUnit.SECONDS)
                newChain.proceed(request)
            } else {
                chain.proceed(request)
            }
        }
    }

    init {
        val httpBuilder = OkHttpClient.Builder()
        httpBuilder.connectTimeout(20, TimeUnit.SECONDS)
        // The constructor's timeout sets read and write timeouts in seconds, while connect stays
        // fixed at 20.
        httpBuilder.readTimeout(timeout.toLong(), TimeUnit.SECONDS)
        httpBuilder.writeTimeout(timeout.toLong(), TimeUnit.SECONDS)
        httpBuilder.retryOnConnectionFailure(true)

        val logging = HttpLoggingInterceptor { message -> logHttpMessage(message) }
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)
        // At BODY level, headers and full bodies of every request and response on this client go
        // to logHttpMessage; the other three clients log nothing.
        httpBuilder.addNetworkInterceptor(logging)
        httpBuilder.addInterceptor(TimeoutInterceptor()) // 添加拦截器

        // With maxRequests = 1, queued enqueue calls run one at a time; execute in getSync is not
        // held back by this limit. Each client gets its own Dispatcher, so the limit applies per
        // client.
        if (singleTask) {
            val dispatcher = Dispatcher()
            dispatcher.maxRequests = 1
            httpBuilder.dispatcher(dispatcher)
        }

        okHttpClient = httpBuilder.build()

        // serviceOKHttpClient：无拦截器版本
        val serviceBuilder = OkHttpClient.Builder()
        serviceBuilder.connectTimeout(15, TimeUnit.SECONDS)
        serviceBuilder.readTimeout(timeout.toLong(), TimeUnit.SECONDS)
        serviceBuilder.writeTimeout(timeout.toLong(), TimeUnit.SECONDS)
        serviceOKHttpClient = serviceBuilder.build()


        val uploadBuilder = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.MINUTES)
            .readTimeout(3, TimeUnit.MINUTES)
            .writeTimeout(3, TimeUnit.MINUTES)
        if (singleTask) {
            val dispatcher = Dispatcher()
            dispatcher.maxRequests = 1
            uploadBuilder.dispatcher(dispatcher)
        }
        uploadHttpClient = uploadBuilder.build()

        // longClient：无拦截器，专门用于上传固件
        val longBuilder = OkHttpClient.Builder()
        longBuilder.connectTimeout(60, TimeUnit.SECONDS)
        longBuilder.writeTimeout(60, TimeUnit.SECONDS)
        longBuilder.readTimeout(60, TimeUnit.SECONDS)
        if (singleTask) {
            val dispatcher = Dispatcher()
            dispatcher.maxRequests = 1
            longBuilder.dispatcher(dispatcher)
        }
        longClient = longBuilder.build()
    }

    /**
     * 同步执行 GET 命令
     * @param url 命令
     * @param query 参数
     * @param converter 结果转换器
     * @return 响应内容
     */
    fun <T> getSync(url: String, query: String? = null, converter: ResponseConverter<T>): T {
        var finalUrl = url
        if (!query.isNullOrEmpty()) {
            if (!finalUrl.endsWith("?")) finalUrl += "?"
            finalUrl += query
        }
        val request = Request.Builder().url(finalUrl).build()
        // Blocks the calling thread; an IOException from the network reaches the caller unchanged.
        val response = okHttpClient.newCall(request).execute()
        if (response.isSuccessful) {
            // A missing body reaches the converter as null.
            return converter.convert(response.body()?.string())
        } else {
            // Any non-2xx status is thrown as a plain Exception carrying the code and reason
            // phrase.
            throw Exception("HTTP ${response.code()} ${response.message()}")
        }
    }

    fun <T> getAsync(url: String, query: String? = null, converter: ResponseConverter<T>): Deferred<T> {
        var finalUrl = url
        if (!query.isNullOrEmpty()) {
            if (!finalUrl.endsWith("?")) finalUrl += "?"
            finalUrl += query
        }

        val request = Request.Builder().url(finalUrl).build()
        val call = okHttpClient.newCall(request)
        return enqueue(call, converter)
    }

    fun <T> getWithTimeout(
        url: String,
        query: String? = null,
        timeout: Int,
        converter: ResponseConverter<T>
    ): Deferred<T> {
        var finalUrl = url
        if (!query.isNullOrEmpty()) {
            if (!finalUrl.endsWith("?")) finalUrl += "?"
            finalUrl += query
        }

        // The tagged read timeout replaces the client's; connect and write timeouts stay as
        // configured.
        val request = Request.Builder()
            .url(finalUrl)
            .tag(TimeoutConfig(timeout))
            .build()

        val call = okHttpClient.newCall(request)
        return enqueue(call, converter)
    }

    // 使用 serviceOKHttpClient 发送请求
    fun <T> getService(
        url: String,
        query: String? = null,
        converter: ResponseConverter<T>
    ): Deferred<T> {
        var finalUrl = url
        if (!query.isNullOrEmpty()) {
            if (!finalUrl.endsWith("?")) finalUrl += "?"
            finalUrl += query
        }

        val request = Request.Builder().url(finalUrl).build()
        val call = serviceOKHttpClient.newCall(request)
        return enqueue(call, converter)
    }

    fun <T> getWithRequest(
        request: Request,
        converter: ResponseConverter<T>
    ): Deferred<T> {
        // The caller's request runs on okHttpClient, so a TimeoutConfig tag on it is still
        // honoured.
        val call = okHttpClient.newCall(request)
        return enqueue(call, converter)
    }

    /**
     * 取消所有请求
     */
    fun cancelAll() {
        // Calls on serviceOKHttpClient, uploadHttpClient and longClient keep running.
        okHttpClient.dispatcher().cancelAll()
    }

    /**
     * 将OkHttp的请求转换为协程的Deferred对象
     * 使用CompletableDeferred，并在取消时取消HTTP请求
     * @param call HTTP请求的Call对象
     * @param converter 结果转换器
     * @return 包含响应结果的Deferred对象
     */
    private fun <T> enqueue(call: Call, converter: ResponseConverter<T>): Deferred<T> {
        // A CompletableDeferred completes only once, so when a cancelled call later reports
        // onFailure, that second completion has no effect.
        val deferred = CompletableDeferred<T>()

        // 当协程被取消时，取消HTTP请求
        deferred.invokeOnCompletion { cause ->
            if (deferred.isCancelled) {
                // Only cancellation aborts the HTTP call; normal or exceptional completion leaves
                // it alone.
                call.cancel()
            }
        }

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // 请求失败，以异常完成Deferred
                deferred.completeExceptionally(e)
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                // 请求成功则返回转换结果，否则以异常完成Deferred
                if (response.isSuccessful) {
                    try {
                        // string() reads the whole body into memory before conversion.
                        deferred.complete(converter.convert(response.body()?.string()))
                    } catch (e: IOException) {
                        // A body that fails to read fails the Deferred instead of leaving it open
                        deferred.completeExceptionally(e)
                    }
                } else {
                    deferred.completeExceptionally(Exception("HTTP ${response.code()} ${response.message()}"))
                }
            }
        })

        return deferred
    }

    /**
     * 上传固件文件
     * @param ip 相机IP
     * @param file 固件文件
     * @param listener 进度监听器
     * @return 包含响应结果的Deferred对象
     */
    fun uploadFirmware(ip: String, file: File, listener: ProgressListener): Deferred<String> {
        // 使用CompletableDeferred来支持取消
        val deferred = CompletableDeferred<String>()

        // Builds a multipart form with one part named "filename" that carries the file as
        // "update.tar" in an octet-stream body.
        val mediaType = MediaType.parse("application/octet-stream")
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("filename", "update.tar", RequestBody.create(mediaType, file))
            .build()

        // 包装进度监听
        val progressBody = ProgressRequestBody(requestBody, object : UploadProgressListener {
            // Reports the upload as finished once the bytes written equal the total.
            override fun onProgress(progress: Long, total: Long) = listener.onRequestProgress(progress, total, progress == total)
        })
        // Tagged with this client instance.
        val request = Request.Builder()
            .url("http://${ip}/cgi-bin/FWupload")
            .post(progressBody)
            .tag(this)
            .build()

        val call = longClient.newCall(request)
        call.enqueue(object : Callback {
            // A network failure never fails the Deferred; callers see the string "error" instead.
            override fun onFailure(call: Call, e: IOException) {
                Logger.logDebug("onFailure:")
                // 请求失败，返回"error"
                deferred.complete("error")
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                Logger.logDebug("onResponse:" + response.toString())
                // Success and HTTP errors both complete with the response's toString text, not its
                // body, so callers must read the status from that string.
                if (response.isSuccessful) {
                    // 请求成功，返回响应描述
                    deferred.complete(response.toString())
                } else {
                    // 请求失败，返回响应描述
                    deferred.complete(response.toString())
                    println("=================upload:onFailure：" + response)
                }
            }
        })

        // 当协程被取消时，取消HTTP请求
        deferred.invokeOnCompletion { cause ->
            if (deferred.isCancelled) {
                call.cancel()
            }
        }
        return deferred
    }

    /**
     * 使用指定的请求执行上传操作
     * @param request 预构建的请求
     * @param converter 结果转换器
     * @return 包含响应结果的Deferred对象
     */
    fun <T> uploadWithRequest(
        request: Request,
        converter: ResponseConverter<T>
    ): Deferred<T> {
        // The caller supplies the whole request, including any progress wrapping of the body.
        val call = uploadHttpClient.newCall(request)
        return enqueue(call, converter)
    }


    /**
     * content is the body text, or null when the response has no body.
     */
    interface ResponseConverter<T> {
        // 将响应内容转换为指定类型
        fun convert(content: String?): T
    }

    class NullToEmptyConverter : ResponseConverter<String> {
        // 将空响应转换为空字符串
        override fun convert(content: String?): String = content ?: ""
    }

    companion object {
        /**
         * HTTP 调试输出
         * @param message 调试信息
         */
        private fun logHttpMessage(message: String) {
            // Sends each line to both Logcat and the app Logger under the "http" tag.
            Log.i("HttpProtocol", message)
            Logger.logInfoWithTag(message, "http")
        }

        private fun logUploadMessage(message: String) {
            Log.i("uploadHttpClient", message)
        }

        private fun logHttpProtocolLine(message: String) {
            Log.i("HttpProtocol", message)
        }
    }
}
