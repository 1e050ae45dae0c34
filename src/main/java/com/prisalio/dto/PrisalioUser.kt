/*
 * Holds user profile fields, all nullable but with no defaults, so each must be passed explicitly.
 */
package com.prisalio.dto

data class PrisalioUser (
    val name: String?,
    val profileImage: String?,
    val phone: String?,
    val communitiesCount: Int?,
    val handle: String?,
    val guid: String?
)
