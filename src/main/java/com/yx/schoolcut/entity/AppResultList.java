/*
 * Typed JSON result: resCode holds the status and contentList the items of type T, both read
 * through getters only.
 */
package com.yx.schoolcut.entity;

import java.util.ArrayList;

/**
 * Response wrapper for a list: result code and the items (contentList).
 * Gson builds contentList as an ArrayList.
 */
public class AppResultList<T> {
    int resCode;
    /**
     * Null when the JSON has no contentList.
     */
    ArrayList<T> contentList;

    public int getResCode() {
        return resCode;
    }

    public ArrayList<T> getContentList() {
        return contentList;
    }
}
