package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Stand-in for RxPermissions (served by no registry): the called members only. It asks Android for
 * permissions and tells, as an Observable, whether all of them were granted.
 */
public class RxPermissions {
    private final FragmentActivity activity;

    private RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public static RxPermissions getInstance(FragmentActivity activity) {
        return new RxPermissions(activity);
    }

    /** True at once when all are granted already; else the user's answer to Android's request. */
    public Observable<Boolean> request(String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            return Observable.just(true);
        }
        Request request = new Request();
        activity.getSupportFragmentManager().beginTransaction().add(request, "RxPermissions").commitNow();
        request.requestPermissions(permissions, 1);
        return request.answer;
    }

    /** Receives the answer to the request, which Android gives to a fragment or an activity only. */
    public static class Request extends Fragment {
        final PublishSubject<Boolean> answer = PublishSubject.create();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            answer.onNext(granted);
            answer.onComplete();
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
