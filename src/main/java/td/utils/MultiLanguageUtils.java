/*
 * Provides one shared ActivityLifecycleCallbacks that, when each activity is created, rewrites
 * that activity's resource configuration to the locale returned by
 * XSupportHelper.getSystemLanguage. Every other lifecycle event is ignored. The callbacks take
 * effect only after some code registers this object with the Application.
 */
package td.utils;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.m2.m2frame.XSupportHelper;

/**
 * Keeps every activity in the system language.
 */
public class MultiLanguageUtils {

    public static Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Resources resources = activity.getResources();
            Configuration config = resources.getConfiguration();
            // This changes the Configuration just read. updateConfiguration then applies it with
            // the current display metrics, so resources loaded afterwards use that locale.
            config.setLocale(XSupportHelper.getSystemLanguage());
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }

        // The remaining callbacks are required by the interface and left empty, so only creation
        // touches the locale.
        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };
}
