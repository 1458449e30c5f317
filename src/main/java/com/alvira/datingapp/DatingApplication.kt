package com.alvira.datingapp

import android.app.Activity
import android.app.Application
import android.os.Bundle

class DatingApplication : Application() {

    /** Counts started activities: the app is in the foreground while one is started. */
    class AppState : ActivityLifecycleCallbacks {
        private var started = 0

        val isForeground: Boolean
            get() = started > 0

        override fun onActivityStarted(activity: Activity) {
            started++
        }

        override fun onActivityStopped(activity: Activity) {
            started--
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    override fun onCreate() {
        super.onCreate()
        // A new Application counts its own activities (a test run creates one per test).
        appState = AppState()
        registerActivityLifecycleCallbacks(appState)
    }

    companion object {
        var appState = AppState()
            private set
    }
}
