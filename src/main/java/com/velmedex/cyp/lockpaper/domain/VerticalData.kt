/*
 * Six nullable String fields; the generated equals and hashCode compare all six.
 */
package com.velmedex.cyp.lockpaper.domain

data class VerticalData(
    var wp: String?,
    var id: String?,
    var desc: String?,
    var thumb: String?,
    var img: String?,
    var preview: String?
)
