package com.prisalio.dto

/**
 * Only message is required; the other fields may be left null.
 */
data class ShareContent(
    val title: String? = null,
    val message: String,
    val url: String? = null,
    val image: String? = null,
    // Falls back to the url when no package is given
    val appPackage: String? = url,
)
