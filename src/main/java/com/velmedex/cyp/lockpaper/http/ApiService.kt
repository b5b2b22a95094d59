/*
 * Declares the Retrofit endpoints: both send a GET to the same path with caller-supplied query
 * parameters, and differ only in the type parsed into the response data.
 */
package com.velmedex.cyp.lockpaper.http

import com.velmedex.cyp.lockpaper.domain.CategoryData
import com.velmedex.cyp.lockpaper.domain.Vertical
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * 网络请求api
 */
const val BASE_URL = "http://lanrenapi.yunxiapi.com/"

interface ApiService {
    @GET("/index.php")
    fun recommand(@QueryMap map: Map<String, String>): Observable<CommonRusult<Vertical>>

    @GET("/index.php")
    fun category(@QueryMap map: Map<String, String>): Observable<CommonRusult<List<CategoryData>>>
}
