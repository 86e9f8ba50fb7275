/*
 * Bundles a received message with a boolean flag into one event object; the receive listener posts
 * it with the message and true.
 */
package com.yx.schoolcut.rong;

import io.rong.imlib.model.Message;

public class CharRoomEvent {
    private Message message;
    boolean newwork;
    public CharRoomEvent(Message message,boolean newwork){
        this.message=message;
        this.newwork=newwork;
    }

    /**
     * Leaves message null, so getMessage returns null for events built this way.
     */
    public CharRoomEvent(boolean newwork){this.newwork=newwork;}

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
    public boolean isNewwork() {
        return newwork;
    }

    public void setNewwork(boolean newwork) {
        this.newwork = newwork;
    }
}
