/*
 * Time helpers: request timestamps, notification times and English month/weekday names.
 */
package com.velmedex.cyp.battery.utils

import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val symbols = DateFormatSymbols(Locale.ENGLISH)

/** Current Unix time in seconds, as text. */
fun timestamp(): String = (System.currentTimeMillis() / 1000).toString()

/** Milliseconds to "MM-dd HH:mm" in local time. */
fun mills2DateTime(mills: Long): String = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(mills))

/** month is Calendar.MONTH (0 = January). */
fun month4Eng(month: Int): String = symbols.months[month]

fun month4EngAbbr(month: Int): String = symbols.shortMonths[month]

/** week is Calendar.DAY_OF_WEEK (1 = Sunday … 7 = Saturday); these arrays start at index 1. */
fun week4Eng(week: Int): String = symbols.weekdays[week]

fun week4EngAbbr(week: Int): String = symbols.shortWeekdays[week]
