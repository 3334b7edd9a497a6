package com.dalmetix.mobile.data.remote

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/**
 * A short sentence for the screen in place of a raw exception message.
 */
fun Throwable.userFacingMessage(): String = when {
    this is HttpException && code() == 401 -> "TMDB rejected the API key. Check it in Setup."
    this is HttpException && code() >= 500 -> "TMDB is having trouble right now. Try again later."
    this is UnknownHostException || this is ConnectException || this is SocketTimeoutException ->
        "No connection. Check your internet and try again."
    else -> "Something went wrong. Try again."
}
