// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv): the item interface giving the field a row is indexed by.
package me.yokeyword.indexablerv;

public interface IndexableEntity {
    String getFieldIndexBy();

    void setFieldIndexBy(String indexField);

    void setFieldPinyinIndexBy(String pinyin);
}
