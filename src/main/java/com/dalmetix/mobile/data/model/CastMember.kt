package com.dalmetix.mobile.data.model

/** One cast entry: the actor's name, the character played and an optional profile image. */
data class CastMember(val name: String, val character: String, val profileUrl: String?)
