/*
 * Serializable device-registration body; SerialName maps each property to a snake_case key such as
 * device_name.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers may omit userAgent, which defaults to null.
 */
@Serializable
data class RegisterDeviceRequest(
    @SerialName("device_name") val deviceName: String,
    @SerialName("device_type") val deviceType: String,
    @SerialName("user_agent") val userAgent: String? = null,
)
