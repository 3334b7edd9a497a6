package com.dalmetix.mobile.data.remote

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object TmdbClient {
    /**
     * Unknown keys are ignored, and a null sent for a non-null field takes the field's default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * Builds the TMDB service over [client]. [apiKey] is asked on every request, so a key saved
     * later is used by the next call; its value goes out as the v3 api_key query parameter.
     */
    fun create(
        client: OkHttpClient = OkHttpClient(),
        baseUrl: String = TmdbConfig.apiBaseUrl,
        apiKey: () -> String = { "" },
    ): TmdbApiService {
        val keyed = client.newBuilder()
            .addInterceptor { chain ->
                val request = chain.request()
                val url = request.url.newBuilder().addQueryParameter("api_key", apiKey()).build()
                chain.proceed(request.newBuilder().url(url).build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(keyed)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(TmdbApiService::class.java)
    }
}
