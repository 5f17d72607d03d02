/*
 * Immutable data class grouping one version's number, name, package URL, changelog and size text.
 */
package com.sydetra.game

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val changelog: String,
    val sizeText: String
)
