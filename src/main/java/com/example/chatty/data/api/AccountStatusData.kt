package com.example.chatty.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Account status with an optional reason and approver. */
@Serializable
data class AccountStatusData(
    val status: String,
    val reason: String? = null,
    @SerialName("approved_by") val approvedBy: String? = null,
)
