package com.velmedex.cyp.lockpaper.http;

import com.velmedex.cyp.lockpaper.domain.CategoryData;
import com.velmedex.cyp.lockpaper.domain.Vertical;
import com.zhouyou.http.EasyHttp;

import java.util.HashMap;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Calls ApiService on EasyHttp's base URL and client; requests run on io, results arrive on the
 * main thread. Java on purpose: the platform types let callers pick the nullability of Vertical.
 * Observers are subscribed safely, so a throw in their onNext (data!! on an error reply such as
 * code 1 "sign error") reaches their onError, as the callers expect.
 */
public class ApiLoader {

    private ApiService api() {
        // Read at call time, so the base URL set in App.onCreate is used.
        return new Retrofit.Builder()
                .baseUrl(EasyHttp.getBaseUrl())
                .client(EasyHttp.getOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService.class);
    }

    public Observable<CommonRusult<Vertical>> recommend(HashMap<String, String> map) {
        return Observable.wrap(o -> api().recommand(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).safeSubscribe(o));
    }

    public Observable<CommonRusult<List<CategoryData>>> category(HashMap<String, String> map) {
        return Observable.wrap(o -> api().category(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).safeSubscribe(o));
    }
}
