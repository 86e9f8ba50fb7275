/*
 * Generic response wrapper holding a result code, a reason text, a response time string and a
 * payload of type T, exposed through plain getters and setters; resCode is 0 and content is null
 * until set.
 */
package com.yx.schoolcut.entity;

public class AppResultContent<T> {
    int resCode;
    String reason;
    String respTime;
    T content;

    public int getResCode() {
        return resCode;
    }

    public void setResCode(int resCode) {
        this.resCode = resCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getRespTime() {
        return respTime;
    }

    public void setRespTime(String respTime) {
        this.respTime = respTime;
    }

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }
}
