/*
 * Carries an install event's type code, package name and message text.
 */
package com.tt.gameinstaller.bean

data class InstallMsg(
    val type: Int,
    val packageName: String,
    val message: String
)
