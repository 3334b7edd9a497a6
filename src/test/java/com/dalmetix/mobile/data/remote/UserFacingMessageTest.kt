/*
 * Checks how userFacingMessage maps exceptions to the short sentences shown to users. HTTP 401
 * means a rejected key and 503 a service problem, while unknown host, refused connection and
 * timeout mean no connection. Anything else, including other HTTP codes, gets the generic line.
 */
package com.dalmetix.mobile.data.remote

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class UserFacingMessageTest {

    /**
     * Builds a Retrofit HttpException with the given status and a small JSON error body.
     */
    private fun http(code: Int) = HttpException(Response.error<Any>(code, "{}".toResponseBody()))

    @Test
    fun mapsFailuresToShortSentences() {
        assertEquals("TMDB rejected the API key. Check it in Setup.", http(401).userFacingMessage())
        assertEquals("TMDB is having trouble right now. Try again later.", http(503).userFacingMessage())
        listOf(UnknownHostException(), ConnectException(), SocketTimeoutException()).forEach {
            assertEquals("No connection. Check your internet and try again.", it.userFacingMessage())
        }
        // A 404 is not treated as a service fault and gets the generic line.
        assertEquals("Something went wrong. Try again.", http(404).userFacingMessage())
        assertEquals("Something went wrong. Try again.", IllegalStateException("boom").userFacingMessage())
    }
}
