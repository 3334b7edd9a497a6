// Stands in for the app's update feed: GET feed.json names the offered build, GET <name>.apk
// serves that build's bytes (filler of stub-data.json's size, not a real APK).
package com.dalmetix.stubs

class UpdateStub(data: StubData, private val baseUrl: () -> String) : StubService {
    private val notes = data.update.str("notes")
    private val apkSize = data.update.int("apk_kb")!! * 1024

    @Volatile var version: String = data.update.str("version")!!

    override fun handle(req: StubRequest): StubResponse {
        val v = version
        val apk = "dalmetix-$v.apk"
        return when (req.path) {
            "feed.json" -> StubResponse(200, obj("version" to v, "url" to baseUrl() + apk, "notes" to notes))
            apk -> StubResponse(200, "application/vnd.android.package-archive", apkBytes())
            else -> StubResponse(404, "text/plain", "Not found".encodeToByteArray())
        }
    }

    /** The same bytes on every request, so a test can compare the downloaded file. */
    fun apkBytes(): ByteArray = ByteArray(apkSize) { (it % 251).toByte() }
}
