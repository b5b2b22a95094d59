/*
 * Integer mode codes passed as the "type" extra to password screens.
 */
package com.velmedex.cyp.battery.utils

const val CHANGE_PWD = 1

const val CHANGE_NO_PWD = 2

const val CHANGE_NUM_PWD = 3

const val CHANGE_GES_PWD = 4
