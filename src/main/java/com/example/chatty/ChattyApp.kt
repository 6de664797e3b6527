/*
 * Application subclass that builds the app's dependency container once at process start, sets up
 * notification channels and tracks foreground state by counting started and stopped activities. It
 * also acts as Coil's image loader factory, which reads the container's HTTP client, so the
 * container must be assigned before any image is loaded. The companion keeps the single instance
 * for the top-level container accessor.
 */
package com.example.chatty

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.example.chatty.data.ws.NotificationHelper
import com.example.chatty.di.AppContainer

class ChattyApp : Application(), ImageLoaderFactory {

    lateinit var container: AppContainer
        private set

    /** True while at least one Activity of this process is started or resumed. */
    var isAppInForeground: Boolean = false
        private set

    /**
     * Counts activities started but not yet stopped; starting A, then B, then stopping A leaves 1,
     * so the app still counts as foreground.
     */
    private var runningActivities = 0

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else so the companion accessor works from here on; reading it
        // before onCreate throws, because it is lateinit.
        instance = this
        container = AppContainer(this)
        NotificationHelper.initChannels(this)

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                runningActivities += 1
                isAppInForeground = true
            }
            override fun onActivityStopped(activity: Activity) {
                runningActivities -= 1
                // Reset to zero so an unmatched stop cannot leave a negative count that
                // undercounts later starts.
                if (runningActivities <= 0) {
                    isAppInForeground = false
                    runningActivities = 0
                }
            }
            // Sets the flag without touching the counter, so only stops can clear it.
            override fun onActivityResumed(activity: Activity) { isAppInForeground = true }
            // Unused lifecycle methods — required by the interface.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Global Coil loader. It reuses the backend's OkHttp client and decodes
     * animated images with ImageDecoder on API 28+ and GifDecoder below.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient(container.apiClient.client)
            .components {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .crossfade(true)
            .build()

    companion object {
        lateinit var instance: ChattyApp
            private set
    }
}

/** Convenience accessor — reach the container from anywhere. */
val container: AppContainer
    get() = ChattyApp.instance.container
