/*
 * Couples a mutable list of VerticalData items with the PageInfo that comes with them.
 */
package com.velmedex.cyp.lockpaper.domain

import com.velmedex.cyp.lockpaper.http.PageInfo

data class Vertical(var data: MutableList<VerticalData>, var pageinfo: PageInfo)
