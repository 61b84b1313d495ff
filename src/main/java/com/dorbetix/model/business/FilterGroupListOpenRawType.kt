/*
 * Gson TypeToken that keeps the full List<FilterGroup> type available at runtime for
 * deserialization.
 */
package com.dorbetix.model.business

import com.google.gson.reflect.TypeToken
import com.dorbetix.model.services.dorbetix.endpoints.FilterGroup

internal class FilterGroupListOpenRawType : TypeToken<List<FilterGroup>>()
