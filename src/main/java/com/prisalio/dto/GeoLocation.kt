/*
 * Holds a latitude and longitude plus optional address fields, each defaulting to null when
 * unknown.
 */
package com.prisalio.dto

data class GeoLocation(
    val lat: Double,
    val lng: Double,
    val countryCode: String? = null,
    val countryName: String? = null,
    val postalCode: String? = null,
    val locality: String? = null,
    val subLocality: String? = null,
    val adminArea: String? = null,
    val subAdminArea: String? = null
)
