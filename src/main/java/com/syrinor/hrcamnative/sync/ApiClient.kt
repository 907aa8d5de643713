/*
 * Builds the Retrofit HrCamApi with Gson conversion over an OkHttp client that has a 15 s connect
 * timeout and a 25 s read timeout.
 */
package com.syrinor.hrcamnative.sync

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    fun create(): HrCamApi {
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()
        // Relative endpoint paths declared in HrCamApi resolve against this localhost base URL.
        return Retrofit.Builder()
            .baseUrl("http://localhost/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(HrCamApi::class.java)
    }
}
