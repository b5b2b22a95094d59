/*
 * Holds one mutable, reassignable list of CategoryData entries as a single value.
 */
package com.velmedex.cyp.lockpaper.domain

data class Category(var category: MutableList<CategoryData>)
