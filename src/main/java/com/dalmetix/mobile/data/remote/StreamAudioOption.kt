package com.dalmetix.mobile.data.remote

/** A dub language a server offers: [id] is sent to the server, [label] is shown. */
data class StreamAudioOption(val id: String, val label: String)
