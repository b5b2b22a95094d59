/*
 * Two callbacks with no arguments and no return value; an implementer supplies both.
 */
package com.velmedex.cyp.lockpaper.callback

/**
 * dialog按钮点击回调
 */
interface IDialogButtonClick {

    fun onCommand()

    fun onCancel()

}
