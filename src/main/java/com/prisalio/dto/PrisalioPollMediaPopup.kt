/*
 * Holds poll media popup data in a form that can be written with Java serialization.
 */
package com.prisalio.dto

import java.io.Serializable

/**
 * Only type and content are required; every other field defaults to null.
 */
data class PrisalioPollMediaPopup(
    val type: Int,
    val content: String,
    val baseUrl: String? = null,
    val question: String? = null,
    val siteTitle: String? = null,
    val pollGuid: String? = null,
    val image: String? = null,
    val color: String? = null,
) : Serializable
