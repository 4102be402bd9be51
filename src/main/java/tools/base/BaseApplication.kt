/*
 * Application that exposes itself statically and builds the app's HTTP stack. One OkHttp client
 * adds the user's token to each request, and a Retrofit instance on that client uses the Gson and
 * RxJava 2 adapters. The Retrofit instance is cached and rebuilt whenever the base URL setting
 * changes.
 */
package tools.base

import android.app.Application
import android.content.Context
import com.seldaro.manhua.R
import okhttp3.OkHttpClient
import reader.data.AppData
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // instance is lateinit, so reading it before this line throws.
        instance = this
    }

    companion object {
        lateinit var instance: BaseApplication
        /** Sends the user's token (AppData.token) as the "token" header. */
        val client: OkHttpClient by lazy {
            OkHttpClient.Builder().addInterceptor { chain ->
                val token = AppData.token
                chain.proceed(if (token == null) chain.request() else chain.request().newBuilder().header("token", token).build())
            }.build()
        }
        private var retrofit: Retrofit? = null

        /** The backend's address is the "base_url" setting; the string resource is its default. */
        fun baseUrl(): String = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("base_url", null) ?: instance.getString(R.string.base_url)

        @JvmStatic
        fun getRetrofit(): Retrofit {
            val url = baseUrl()
            val current = retrofit
            // The cached instance is reused only while its URL text equals the current setting;
            // after base_url changes, the next call builds a new one.
            if (current != null && current.baseUrl().toString() == url) return current
            // The new instance replaces the cached one, so later calls with the same URL reuse it.
            return Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .also { retrofit = it }
        }
    }
}
