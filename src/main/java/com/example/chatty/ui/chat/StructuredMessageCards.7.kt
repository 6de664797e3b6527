/*
 * Wraps reads and writes of three Compose MutableState holders (item text, chosen assignee id,
 * dropdown expansion) in one-line functions; each setter assigns value, so composables reading
 * that state recompose.
 */
package com.example.chatty.ui.chat

import androidx.compose.runtime.MutableState

// State read and write helpers used by the add-checklist-item dialog.

private fun getItemText(itemText: MutableState<String>): String = itemText.value

private fun setItemText(itemText: MutableState<String>, value: String) {
    itemText.value = value
}

private fun getSelectedAssigneeId(selectedAssigneeId: MutableState<String>): String = selectedAssigneeId.value

/**
 * Internal rather than private, so code elsewhere in the module can call it.
 */
internal fun setSelectedAssigneeId(selectedAssigneeId: MutableState<String>, value: String) {
    selectedAssigneeId.value = value
}

private fun getDropdownExpanded(dropdownExpanded: MutableState<Boolean>): Boolean = dropdownExpanded.value

internal fun setDropdownExpanded(dropdownExpanded: MutableState<Boolean>, value: Boolean) {
    dropdownExpanded.value = value
}
