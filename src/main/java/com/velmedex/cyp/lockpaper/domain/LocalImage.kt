/*
 * Holds a single nullable path; data class equality compares only that path.
 */
package com.velmedex.cyp.lockpaper.domain

data class LocalImage(
    var path: String?
)
