/*
 * Gson TypeToken subclass carrying the List<FilterGroup> type that plain class literals lose.
 */
package com.dorbetix.model.business

import com.google.gson.reflect.TypeToken
import com.dorbetix.model.services.dorbetix.endpoints.FilterGroup

internal class FilterGroupListSaveFileType : TypeToken<List<FilterGroup>>()
