/*
 * Request body whose password and confirm fields are both optional and default to null.
 */
package com.example.chatty.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountRequest(
    val password: String? = null,
    val confirm: String? = null
)
