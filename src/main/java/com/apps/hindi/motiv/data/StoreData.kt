/*
 * Store catalogue: a version number and its category list.
 */
package com.apps.hindi.motiv.data

data class StoreData(var version: Int = 0, var categories: MutableList<CategoryData> = mutableListOf())
