/*
 * One category entry with cover, id and name, all of them nullable Strings.
 */
package com.velmedex.cyp.lockpaper.domain

data class CategoryData(var cover: String?, var id: String?, var name: String?)
