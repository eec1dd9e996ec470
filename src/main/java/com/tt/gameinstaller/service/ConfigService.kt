/*
 * Fetches the version-check response from Constant.CHECK_VERSION as raw text and exposes it as an
 * Observable. The blocking OkHttp call runs on the IO scheduler, and the result is delivered on
 * the main thread. Any failure becomes an empty string, whether an HTTP error, a null body or an
 * IOException. The Observable then completes without emitting an item.
 */
package com.tt.gameinstaller.service

import android.text.TextUtils
import android.util.Log
import com.tt.gameinstaller.helper.Constant
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

class ConfigService {

    companion object {
        /**
         * One shared instance, so every caller reuses the same OkHttpClient.
         */
        val instance = ConfigService()
    }

    private val TAG = "ConfigService"
    private val mClient = OkHttpClient()

    fun getApkVersion(): Observable<String> {
        return Observable.create<String> { emitter ->
            // 阻塞操作，运行在了被指定线程上
            val result = checkUpgrade()
            // Skips emitting if the subscriber disposed while the request was blocking.
            if (emitter.isDisposed) return@create
            if (TextUtils.isEmpty(result)) {
                emitter.onComplete()
            } else {
                emitter.onNext(result)
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    private fun checkUpgrade(): String {
        val request = Request.Builder()
            .url(Constant.CHECK_VERSION)
            .get()
            .build()
        try {
            // 网络操作，耗时，阻塞
            mClient.newCall(request).execute().use { response ->
                // 网络访问是否成功
                if (!response.isSuccessful) {
                    Log.e(TAG, "checkUpgrade failed with server error. Code: ${response.code}")
                    return ""
                } else {
                    // 拿到返回的结果
                    val body = response.body
                    if (body == null) {
                        Log.e(TAG, "checkUpgrade failed, response body is null.")
                        return ""
                    } else {
                        val bodyStr = body.string()
                        Log.i(TAG, bodyStr)
                        return bodyStr
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return ""
    }

}
