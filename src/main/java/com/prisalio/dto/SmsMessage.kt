/*
 * Immutable pairing of an SMS sender with its message content, both non-null.
 */
package com.prisalio.dto

data class SmsMessage(
    val sender: String,
    val content: String
)
