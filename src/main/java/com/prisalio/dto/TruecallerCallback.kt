/*
 * Holds a request id, access token and endpoint as mutable, non-null strings.
 */
package com.prisalio.dto

data class TruecallerCallback(
    var requestId: String,
    var accessToken: String,
    var endpoint: String
)
