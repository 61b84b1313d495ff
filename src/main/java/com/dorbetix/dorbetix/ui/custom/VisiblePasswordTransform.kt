package com.dorbetix.dorbetix.ui.custom

import android.text.method.PasswordTransformationMethod
import android.view.View

/**
 * Utilizado para editar password sin asteriscos ni parpadeos.
 */
class VisiblePasswordTransform : PasswordTransformationMethod() {
    /**
     * Returns the input unchanged, so characters are never masked, even briefly.
     */
    override fun getTransformation(source: CharSequence, view: View?): CharSequence {
        return source
    }
}
