/*
 * Gson TypeToken subclass capturing List<FilterGroup> so the generic type survives erasure.
 */
package com.dorbetix.model.business

import com.google.gson.reflect.TypeToken
import com.dorbetix.model.services.dorbetix.endpoints.FilterGroup

internal class FilterGroupListOpenFileType : TypeToken<List<FilterGroup>>()
