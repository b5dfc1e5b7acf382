/*
 * Lets the user keep a list of certificate names and returns it to the calling screen.
 * getIntentData parses an incoming "vert_info" string into listVert. The adapter is built over
 * listVert, and each add, rename or delete from the two dialogs is followed by the matching notify
 * call. The toolbar OK action joins the list back into "str" with its count in "size" and ends
 * with RESULT_OK.
 */
package com.belsara.klubrun.activity

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.belsara.dialog.InputDialog
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.VertAdapter
import com.belsara.dialog.OkCancelDialog
import com.belsara.tool.TextUtils
import kotlinx.android.synthetic.main.activity_signup_cost.*

class SetVertActivity : BaseActivity() {
    // Certificate names in display order; row positions from the adapter are used directly as
    // indexes into this list.
    var listVert = mutableListOf<String>()
    lateinit var vertAdapter: VertAdapter
    lateinit var deleteDialog: OkCancelDialog
    lateinit var inputDialog: InputDialog
    override fun getLayoutId(): Int {
        return R.layout.activity_signup_cost
    }

    override fun clear() {

    }

    override fun initView() {
        // One dialog of each kind is built once and reused, so each use must set its OK listener
        // again before calling show.
        deleteDialog = OkCancelDialog(mContext)
        inputDialog = InputDialog(mContext,"请输入证书名称")
        inputDialog.setTitle("证书名称")
        textAdd.text = "添加证书"
        toolbar.setTitle("活动证书")
        toolbar.setOnOkClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // An empty list returns an empty str, so the caller clears its certificates.
                if (listVert.size>0){
                    // TextUtils.strToList in getIntentData parses this joined form back into a
                    // list.
                    val str = TextUtils.listToStr(listVert)
                    intent.putExtra("str",str)
                    intent.putExtra("size",listVert.size)
                    setResult(Activity.RESULT_OK,intent)
                    finish()
                }else{
                    setResult(Activity.RESULT_OK, intent.putExtra("str", "").putExtra("size", 0))
                    finish()
                }

            }

        })
        recycler.layoutManager = LinearLayoutManager(mContext)
        vertAdapter = VertAdapter(mContext,listVert)
        // The clicked position is captured, so confirming the dialog overwrites that index and
        // redraws only that row.
        vertAdapter.setOnItemClickListener { adapter, view, position ->
            inputDialog.setOnOkClickListener(object : InputDialog.OnOkClickListener {
                override fun onOkClick(str: String) {
                    listVert[position] = str
                    vertAdapter.notifyItemChanged(position)
                }

            })
            inputDialog.show()
        }
        vertAdapter.setOnItemLongClickListener { adapter, view, position ->
            val name = listVert[position]
            deleteDialog.setInfo("要删除证书："+name+"吗？")
            // The listener is replaced on each long press; confirming removes the entry at the
            // position pressed most recently.
            deleteDialog.setOnOkClickListener(object : OkCancelDialog.OnOkClickListener {
                override fun onOkClick() {
                    listVert.removeAt(position)
                    vertAdapter.notifyItemRemoved(position)
                }

            })
            deleteDialog.show()
            // Returning true marks the long press as handled.
            true
        }
        recycler.adapter = vertAdapter
        textAdd.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Set again on every press because a row click may have left the rename listener
                // on the shared dialog.
                inputDialog.setOnOkClickListener(object : InputDialog.OnOkClickListener {
                    override fun onOkClick(str: String) {
                        listVert.add(str)
                        // After add, lastIndex is the new item's index; with two names already
                        // present, it is 2.
                        vertAdapter.notifyItemInserted(listVert.lastIndex)
                    }

                })
                inputDialog.show()
            }

        })
    }

    override fun getIntentData() {
        // A missing extras bundle or key yields an empty string, which leaves the list empty.
        val str: String = intent.extras?.getString("vert_info", "") ?: ""
        if (TextUtils.isNotEmpty(str)) {
            try {
                // Parsing happens before addAll, so if it throws, no names are added and the error
                // is only printed.
                val list = TextUtils.strToList(str)
                listVert.addAll(list)
                vertAdapter.notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
