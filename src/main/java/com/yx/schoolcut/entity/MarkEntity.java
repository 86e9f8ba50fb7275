/*
 * Plain holder for a label's name and a flag saying whether that item is shown; showflag is false
 * and markName null until set.
 */
package com.yx.schoolcut.entity;

/**
 * 标签实体
 */
public class MarkEntity {
    private String markName;//名称 如：收藏
    private boolean showflag;//是否显示此项

    public String getMarkName() {
        return markName;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

    public boolean isShowflag() {
        return showflag;
    }

    public void setShowflag(boolean showflag) {
        this.showflag = showflag;
    }
}
