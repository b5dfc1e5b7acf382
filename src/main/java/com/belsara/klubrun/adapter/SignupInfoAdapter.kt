/*
 * Binds each SignupInfoModel to one row of a signup form and chooses the row's look from the
 * model's mode: a read-only text with or without an arrow, a single-line edit, an edit with a unit
 * label, or a large edit box. Text typed into an edit field is written straight back into the
 * model's value, so the data list itself holds the form's current input. Tapping a MODE_TEXT row
 * reports its position through onRootClickListener so the host can supply a value and rebind. In
 * every other mode a tap moves focus to the single-line edit.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.klubrun.R
import com.belsara.klubrun.model.SignupInfoModel

@Suppress("DEPRECATION")
class SignupInfoAdapter(context: Context, data: List<SignupInfoModel>) : BaseQuickAdapter<SignupInfoModel, BaseViewHolder>(R.layout.item_signup_info, data) {
    var context: Context = context
    /**
     * Set by the host; while it is null, taps on MODE_TEXT rows do nothing.
     */
    var onRootClickListener: OnRootClickListener? = null

    interface OnRootClickListener {
        fun onRootClick(position: Int)
    }

    override fun convert(helper: BaseViewHolder, bean: SignupInfoModel) {
        // A recycled row keeps the watchers of the rows it showed before; the tag lets them ignore it.
        helper.itemView.tag = bean
        helper.setText(R.id.textTag, bean.name)
        helper.setText(R.id.textTagBig, bean.name)
        helper.setGone(R.id.space, bean.hasSpace)
        val textTxt = helper.getView<TextView>(R.id.text)
        // Input type and filters come before the text, so that a reused row does not filter it
        // with the previous row's settings.
        val edit = helper.getView<EditText>(R.id.edit)
        edit.setInputType(bean.inputType)
        // A custom filter replaces the length limit entirely. A negative maxLength means no limit:
        // -1 clears all filters, while 11 caps input at 11 characters.
        if (bean.inputListener != null) {
            edit.filters = arrayOf(bean.inputListener)
        } else {
            if (bean.maxLength < 0) {
                edit.filters = arrayOf()
            } else {
                edit.filters = arrayOf(InputFilter.LengthFilter(bean.maxLength))
            }
        }
        // MODE_BIG_EDIT matches no branch here; for it the whole llInput container is hidden
        // further down instead.
        when (bean.mode) {
            SignupInfoModel.MODE_TEXT -> {
                helper.setVisible(R.id.text, true)
                helper.setVisible(R.id.edit, false)
                helper.setText(R.id.text, bean.value)
                // The hidden edit still gets the value, so both views hold the same text if the
                // row later shows the edit.
                helper.setText(R.id.edit, bean.value)
                // Only MODE_TEXT rows show the down arrow; the other branches clear the drawable
                // because a recycled row may still carry it.
                textTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, mContext.resources.getDrawable(R.drawable.icon_arrow_down_white), null)
            }
            SignupInfoModel.MODE_EDIT -> {
                helper.setVisible(R.id.text, false)
                helper.setVisible(R.id.edit, true)
                helper.setText(R.id.text, "")
                helper.setText(R.id.edit, bean.value)
            }
            SignupInfoModel.MODE_EDIT_UNIT -> {
                helper.setVisible(R.id.text, true)
                helper.setVisible(R.id.edit, true)
                helper.setText(R.id.text, bean.unit)
                helper.setText(R.id.edit, bean.value)
                textTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
            }
            SignupInfoModel.MODE_TEXT_NO_ARROW -> {
                helper.setVisible(R.id.text, true)
                helper.setVisible(R.id.edit, false)
                helper.setText(R.id.text, bean.value)
                helper.setText(R.id.edit, bean.value)
                textTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
            }
        }

        // The library's setGone keeps a view visible when the flag is true, so exactly one of the
        // two input containers shows.
        helper.setGone(R.id.llInputBig, bean.mode == SignupInfoModel.MODE_BIG_EDIT)
        helper.setGone(R.id.llInput, bean.mode != SignupInfoModel.MODE_BIG_EDIT)
        val rootLayout = helper.getView<LinearLayout>(R.id.llRoot)
        val editBig = helper.getView<EditText>(R.id.editBig)
        if (bean.mode == SignupInfoModel.MODE_BIG_EDIT) {
            editBig.setHint(bean.unit)
            editBig.setText(bean.value)
        } else {
            // The hint is a fixed prefix followed by the field's name.
            edit.setHint("请输入" + bean.name)
        }
        // MODE_TEXT rows get no watchers, because their value is set by the host after a root
        // click, not typed.
        if (bean.mode == SignupInfoModel.MODE_TEXT) {
        } else {
            edit.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The identity check (===) means only the watcher for the bean now bound to
                    // this row writes. Two rows whose models happen to be equal therefore never
                    // overwrite each other.
                    if (bean.mode != SignupInfoModel.MODE_TEXT && helper.itemView.tag === bean) {
                        bean.value = edit.getText().toString()
                    }
                }
            })
            editBig.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (bean.mode != SignupInfoModel.MODE_TEXT && helper.itemView.tag === bean) {
                        bean.value = editBig.getText().toString()
                    }
                }
            })
        }

        rootLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (bean.mode == SignupInfoModel.MODE_TEXT) {
                    if (onRootClickListener != null) {
                        // helper.position is read at click time, so it reflects the row's current
                        // place even if the list shifted after binding.
                        onRootClickListener!!.onRootClick(helper.position)
                    }
                } else {
                    edit.requestFocus()
                }
            }

        })


    }
}
