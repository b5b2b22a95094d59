/*
 * Gets the password string twice: as it is entered, and once entry completes.
 */
package com.velmedex.cyp.lockpaper.callback

interface IPwdComplete {
    fun onInput(pwd: String)
    fun onComplete(pwd: String)
}
