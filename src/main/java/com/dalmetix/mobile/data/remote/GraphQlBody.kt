package com.dalmetix.mobile.data.remote

import kotlinx.serialization.Serializable

/**
 * A GraphQL request body: {"query":"..."}.
 */
@Serializable
data class GraphQlBody(
    val query: String,
)
