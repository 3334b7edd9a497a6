/*
 * Sets up the app's shared objects at process start and supplies the image loader that Coil uses
 * app-wide. `onCreate` runs `AppUpdate.init` before building `AppContainer`, and Coil calls
 * `newImageLoader` when its singleton loader is first needed.
 */
package com.dalmetix.mobile

import android.app.Application
import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.disk.DiskCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.dalmetix.mobile.data.AppUpdate
import com.dalmetix.mobile.di.AppContainer
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okio.Path.Companion.toOkioPath

class DalmetixApplication : Application(), SingletonImageLoader.Factory {
    /**
     * Assigned only in `onCreate`, so reading it earlier throws
     * `UninitializedPropertyAccessException`, and only this class can reassign it.
     */
    lateinit var appContainer: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        AppUpdate.init(this)
        appContainer = AppContainer(this)
    }

    override fun newImageLoader(context: Context): ImageLoader {
        // Plain OkHttp client without an HTTP cache; images are cached by Coil's disk cache.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        return ImageLoader.Builder(context)
            .components {
                // The lambda hands back the one client built above, so every image request shares
                // its connection pool and timeouts.
                add(OkHttpNetworkFetcherFactory(callFactory = { okHttpClient }))
            }
            .diskCache {
                // The cache lives under `cacheDir/image_cache` and is capped at 80 × 1024 × 1024 =
                // 83,886,080 bytes.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache").toOkioPath())
                    .maxSizeBytes(80L * 1024 * 1024)
                    .build()
            }
            .build()
    }
}
