package com.fenvivan.fenvivan;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.billingclient.api.BillingClient;
import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.utils.AppSettings;
import com.fenvivan.fenvivan.utils.LifecycleObserverHelper;
import com.fenvivan.fenvivan.utils.PlayerFactory;
import com.fenvivan.fenvivan.utils.PreferenceStore;

import java.lang.reflect.Field;

/**
 * The test host's application, which Robolectric takes in place of MyApplication by its "Test" name. Every test
 * is a new process to the app, but the JVM keeps static fields: they are dropped here, as a new process would
 * start without them (databases, updater, settings, player, the store's purchases), before the app starts.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        PlaylistDatabase.closeInstance();
        EpgDatabase.resetInstance();
        EpgUpdater.release();
        PlayerFactory.releasePlayer();
        BillingClient.clearPurchasesForTest();
        new LifecycleObserverHelper().onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START);
        try {
            Field settings = AppSettings.class.getDeclaredField("instance");
            settings.setAccessible(true);
            settings.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        // After the store is set up: PreferenceStore keeps the store it finds when first used
        PreferenceStore.clearGroupsInMemory();
    }
}
