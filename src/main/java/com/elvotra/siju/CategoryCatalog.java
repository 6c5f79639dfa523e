package com.elvotra.siju;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the app as a whole goes to the background and comes back: it counts the started
 * activities, so onBackground runs when the last one stops and onForeground when one starts
 * again after that.
 */
public class CategoryCatalog {

    public interface Callback {
        void onForeground();

        void onBackground();
    }

    public static void registerLifecycle(Application application, final Callback callback) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private int started = 0;
            private boolean background = false;

            @Override
            public void onActivityStarted(Activity activity) {
                started++;
                if (started == 1 && background) {
                    background = false;
                    callback.onForeground();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (started > 0) started--;
                if (started == 0 && !activity.isChangingConfigurations()) {
                    background = true;
                    callback.onBackground();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
