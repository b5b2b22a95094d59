/*
 * Application subclass that exposes itself through App.instance and, in onCreate, initialises
 * LitePal, then configures the shared EasyHttp client with a base URL, 10000 ms read, connect and
 * write timeouts, a retry count of 0, and two cookie interceptors added in that order, and finally
 * calls UMConfigure.init.
 */
package com.velmedex.cyp.lockpaper

import android.app.Application
import com.velmedex.cyp.lockpaper.http.AddCookiesInterceptor
import com.velmedex.cyp.lockpaper.http.ReceivedCookiesInterceptor
import com.umeng.commonsdk.UMConfigure
import com.zhouyou.http.EasyHttp
import org.litepal.LitePal

class App : Application() {

    companion object {
        /**
         * Assigned only in onCreate, so it is null until the Application has been created.
         */
        var instance: App? = null
            private set

    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        LitePal.initialize(this)
        EasyHttp.init(this)
        EasyHttp.getInstance().setBaseUrl("http://wallpaper-api.example/")
                .debug("EasyHttp", true)
                .setReadTimeOut(10000)
                .setConnectTimeout(10000)
                .setWriteTimeOut(10000)
                .setRetryCount(0)
                .setRetryDelay(100)
                .addInterceptor(AddCookiesInterceptor())//设置cookie
                .addInterceptor(ReceivedCookiesInterceptor())//获取cookie
        UMConfigure.init(this, 1, null)
    }
}
