/*
 * Holds poll data; question text, video and screenshot are mutable, while the other fields are
 * fixed after construction.
 */
package com.prisalio.dto

data class PrisalioPoll (
    val pollId: String? = null,
    val title: String? = null,
    val url: String? = null,
    val image: String? = null,
    var questionText: String? = null,
    var video: PrisalioVideo? = null,
    var screenShot: String? = null,
)
