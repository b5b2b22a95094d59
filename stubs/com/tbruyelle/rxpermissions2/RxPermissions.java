// Stand-in for RxPermissions (com.tbruyelle): runtime permission requests as an Observable, asked
// through a headless fragment in the caller fragment's child fragment manager.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    static final String TAG = "RxPermissions";
    private final Fragment fragment;

    public RxPermissions(Fragment fragment) {
        this.fragment = fragment;
    }

    /** One Permission per name: granted ones at once, the others when the system answers. */
    public Observable<Permission> requestEach(String... permissions) {
        return Observable.defer(() -> {
            FragmentManager fm = fragment.getChildFragmentManager();
            Headless headless = (Headless) fm.findFragmentByTag(TAG);
            if (headless == null) {
                headless = new Headless();
                fm.beginTransaction().add(headless, TAG).commitNow();
            }
            List<Observable<Permission>> list = new ArrayList<>();
            List<String> ask = new ArrayList<>();
            for (String name : permissions) {
                if (ContextCompat.checkSelfPermission(fragment.requireContext(), name) == PackageManager.PERMISSION_GRANTED) {
                    list.add(Observable.just(new Permission(name, true, false)));
                } else {
                    PublishSubject<Permission> subject = headless.subjects.get(name);
                    if (subject == null) headless.subjects.put(name, subject = PublishSubject.create());
                    list.add(subject);
                    ask.add(name);
                }
            }
            if (!ask.isEmpty()) headless.requestPermissions(ask.toArray(new String[0]), 42);
            return Observable.merge(list);
        });
    }

    /** Asks the system and hands each result to the subject waiting for that name. */
    public static class Headless extends Fragment {
        final Map<String, PublishSubject<Permission>> subjects = new HashMap<>();

        /**
         * The requestCode argument is ignored in this stub, unlike RxPermissions' own fragment,
         * which drops any result whose code is not its 42.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                PublishSubject<Permission> subject = subjects.remove(permissions[i]);
                if (subject == null) continue;
                subject.onNext(new Permission(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED,
                        shouldShowRequestPermissionRationale(permissions[i])));
                subject.onComplete();
            }
        }
    }
}
