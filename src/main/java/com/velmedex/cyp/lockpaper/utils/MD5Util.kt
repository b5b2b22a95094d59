package com.velmedex.cyp.lockpaper.utils

import java.security.MessageDigest

/**
 * Request signing: lowercase hex MD5.
 */
object MD5Util {

    /** MD5 of the entries sorted by key, joined as "k1=v1&k2=v2"; "sign" is left out. */
    fun getSign(map: HashMap<String, String>): String =
        md5(map.toSortedMap().filterKeys { it != "sign" }.entries.joinToString("&") { "${it.key}=${it.value}" })

    fun getSignature(sign: String, secret: String): String = md5(sign + secret)

    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
