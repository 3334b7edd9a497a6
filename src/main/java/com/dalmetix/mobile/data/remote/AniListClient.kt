package com.dalmetix.mobile.data.remote

/** [AniListApi] is the AniList client; this is the factory form callers use. */
object AniListClient {
    fun create(): AniListApi = AniListApi()
}
