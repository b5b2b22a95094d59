/*
 * Generic response wrapper with a numeric code, an optional message and the typed payload.
 */
package com.velmedex.cyp.lockpaper.http

class CommonRusult<T> {
    var code = 0
    var message: String? = null
    var data : T? = null
}
