/*
 * Cookie session for the API: ReceivedCookiesInterceptor stores the name=value part of each
 * Set-Cookie header, and AddCookiesInterceptor sends the stored cookies back in one Cookie header.
 */
package com.velmedex.cyp.lockpaper.http

import android.content.Context
import com.velmedex.cyp.lockpaper.App
import okhttp3.Interceptor
import okhttp3.Response

private const val KEY = "cookies"

private fun prefs() = App.instance!!.getSharedPreferences(KEY, Context.MODE_PRIVATE)

class AddCookiesInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        val cookies = prefs().getStringSet(KEY, null)
        if (!cookies.isNullOrEmpty()) builder.header("Cookie", cookies.joinToString("; "))
        return chain.proceed(builder.build())
    }
}

class ReceivedCookiesInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val cookies = response.headers("Set-Cookie")
        if (cookies.isNotEmpty()) {
            prefs().edit().putStringSet(KEY, cookies.map { it.substringBefore(';') }.toSet()).apply()
        }
        return response
    }
}
