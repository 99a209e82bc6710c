/*
 * Carries one available app update: its version, APK download URL and optional notes.
 */
package com.jalmeto.xtreamiptv.data

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String?,
)
