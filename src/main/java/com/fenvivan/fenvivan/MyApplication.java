package com.fenvivan.fenvivan;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.fenvivan.fenvivan.utils.DisplayScaler;
import com.fenvivan.fenvivan.utils.LifecycleObserverHelper;
import com.tencent.mmkv.MMKV;

import d.e.a.b_2;

import e.a.a.g.a;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // MMKV must be initialized before any MMKV instance is used, so this runs first.
        MMKV.initialize(this);

        ProcessLifecycleOwner.get().getLifecycle().a(new LifecycleObserverHelper());

        DisplayScaler scaler = new DisplayScaler(this);
        scaler.init();

        a.u(throwable -> throwable.printStackTrace());

        b_2.j(this);
    }
}
