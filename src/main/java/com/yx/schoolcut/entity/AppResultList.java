package com.yx.schoolcut.entity;

import java.util.ArrayList;

/**
 * Response wrapper for a list: result code, reason, response time and the items (contentList).
 * Gson builds contentList as an ArrayList.
 */
public class AppResultList<T> {
    int resCode;
    String reason;
    String respTime;
    ArrayList<T> contentList;

    public int getResCode() {
        return resCode;
    }

    public String getReason() {
        return reason;
    }

    public String getRespTime() {
        return respTime;
    }

    public ArrayList<T> getContentList() {
        return contentList;
    }
}
