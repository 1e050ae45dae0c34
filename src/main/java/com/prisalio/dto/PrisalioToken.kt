/*
 * Pairs a bearer token with a second token, either of which may be null.
 */
package com.prisalio.dto

data class PrisalioToken (
    val bearerToken: String?,
    val fbaToken: String?
    )
