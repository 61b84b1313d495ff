/*
 * Loads a raw resource as a String through the file model and builds an Authorization header from
 * the auth profile's token. It also passes the support number, read from string resources, to
 * androidModel's call.
 */
package com.dorbetix.dorbetix.workflows.profile

import androidx.annotation.RawRes

import com.github.salomonbrys.kotson.isWildcard
import com.github.salomonbrys.kotson.removeTypeWildcards
import com.google.gson.reflect.TypeToken
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.FileModel
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter

import java.lang.reflect.ParameterizedType

class HelpPresenter(private val androidModel: AndroidModel,
                    private val fileModel: FileModel,
                    private val profileService: CustomerProfileService,
                    handler: Events) : BasePresenter<HelpPresenter.Events>(handler) {
    interface Events

    /**
     * The else branch runs because String is not parameterized; the loaded value is then cast to
     * String.
     */
    fun javascript(@RawRes res: Int) = object : TypeToken<String>() {}.type.run {
        when {
            this is ParameterizedType && isWildcard() -> rawType
            else -> removeTypeWildcards(this)
        }
    }.let { fileModel.openRaw(res, it) as String }

    fun additionalHeaders() = mapOf("Authorization" to profileService.getAuthProfile().authToken)

    /**
     * Resolves R.string.support_phone_number through androidModel on every call and passes it to
     * call.
     */
    fun callSupport() = androidModel.call(androidModel.getString(R.string.support_phone_number))
}
