/*
 * Serializable request body carrying one string under the JSON key special_id.
 */
package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class SpecialIdRequest(@SerialName("special_id") val specialId: String)
