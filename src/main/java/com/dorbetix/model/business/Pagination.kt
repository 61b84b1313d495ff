/*
 * Holds a total data count and the current page number together.
 */
package com.dorbetix.model.business

data class Pagination(val dataCount: Int, val currentPage: Int)
