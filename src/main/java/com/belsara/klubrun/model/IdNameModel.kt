/*
 * Pairs an id with a name, shown as the option text.
 */
package com.belsara.klubrun.model

import com.belsara.model.SelectOption
import java.io.Serializable

data class IdNameModel(
    var id: String = "",
    var name: String = ""
) : Serializable,SelectOption {


    override fun getOptionString(): String {
        return name
    }

    /**
     * Always false, and setChecked stores nothing, so checks aren't kept.
     */
    override fun isChecked(): Boolean {
        return false
    }

    override fun setChecked(isChecked: Boolean) {

    }

}
