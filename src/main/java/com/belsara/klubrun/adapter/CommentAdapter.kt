/*
 * Binds each comment with an avatar, an author role badge, an unread dot and up to three replies,
 * rendered as colored HTML in one TextView. Replies come from bean.children. Reply author and
 * content are HTML-escaped before being wrapped in font tags, so their text cannot add markup.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.text.Html
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.R
import com.belsara.klubrun.model.CommentModel
import com.belsara.klubrun.model.UserModel
import com.belsara.tool.TextUtils
import com.belsara.klubrun.web.RiceHttpK

/**
 * showUnread turns on the unread dot. Without it, no row shows the dot.
 */
class CommentAdapter(var context: Context, data: MutableList<CommentModel>, var showUnread: Boolean = false) :
    BaseQuickAdapter<CommentModel, BaseViewHolder>(R.layout.item_comment, data) {

    interface OnReplyClickListener {
        fun onReplyClick(position: Int)
    }

    var onReplyClickListener: OnReplyClickListener? = null

    override fun convert(helper: BaseViewHolder, bean: CommentModel) {
        helper.setText(R.id.textContent, bean.content)
            .setText(R.id.textName, bean.user_name)
            .setText(R.id.textTime, bean.created_at)
        val img = helper.getView<ImageView>(R.id.imgHead)

        GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, bean.user_avatar), img, R.drawable.pub_placeholder_header)

        // The badge is visible for every type except TYPE_普通, but only TYPE_队长 and TYPE_队员 set a
        // label; any other type keeps the text already on the view.
        helper.setVisible(R.id.textIdentity, bean.user_type != UserModel.TYPE_普通)

        when (bean.user_type) {
            UserModel.TYPE_队长 -> {
                helper.setText(R.id.textIdentity, "大K队长")
            }
            UserModel.TYPE_队员 -> {
                helper.setText(R.id.textIdentity, "大K队员")
            }
        }
        // The dot needs both an unread bean (is_read == 0) and showUnread; setVisible hides it
        // with INVISIBLE, so it keeps its space.
        helper.setVisible(R.id.imgUnread, bean.is_read == 0 && showUnread)

        helper.setGone(R.id.textReply, bean.children.size > 0)

        // index counts appended replies and decides both the cutoff and whether the trailing break
        // is trimmed.
        var index = 0
        var htmlStr = ""
        // 最多显示3条回复
        for (child in bean.children) {
            // String templates turn a null name or content into the text "null" before escaping.
            htmlStr += "<font color=\"#999999\">${Html.escapeHtml("${child.user_name}")}：</font><font color=\"#e8e8e8\">${Html.escapeHtml("${child.content}")}</font><br>"
            // The check runs after the third reply is added, so exactly three replies also get the
            // "查看全部回复" line, placed after the third reply's <br>.
            if (++index >= 3) {
                htmlStr += "<font color=\"#EA002A\">查看全部回复</font>"
                break
            }
        }

        // Example: two replies give "A：x<br>B：y<br>" with index 2, and the last four characters,
        // the trailing <br>, are cut. With no replies htmlStr stays empty and textReply is already
        // gone.
        if (htmlStr.length > 1 && index < 3 && htmlStr.endsWith("<br>")) {
            htmlStr = htmlStr.substring(0, htmlStr.length - 4)
        }

        with(helper.getView<TextView>(R.id.textReply)) {
            text = Html.fromHtml(htmlStr)
        }
    }
}
