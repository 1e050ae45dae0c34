/*
 * Pairs an optional contact name with an optional phone number, both defaulting to null.
 */
package com.prisalio.dto

data class PhoneContact(val name: String? = null, val phone: String? = null)
