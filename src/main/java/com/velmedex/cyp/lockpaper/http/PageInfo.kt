package com.velmedex.cyp.lockpaper.http

/**
 * Paging details of a list response ("pageinfo"); Gson fills pages.
 */
class PageInfo {
    var pages = 0
}
