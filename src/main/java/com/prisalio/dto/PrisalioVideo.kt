/*
 * Groups three non-null paths for one video: full, edited and thumbnail.
 */
package com.prisalio.dto

data class PrisalioVideo(
    val fullVideoPath: String,
    val editedVideoPath: String,
    val thumbnailPath: String
)
