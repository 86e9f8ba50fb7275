/*
 * Handles each incoming message: calls TabActivity.Point, logs the content, and posts chat-room
 * and private text messages as CharRoomEvent on the default EventBus; every path returns true.
 */
package com.yx.schoolcut.rong;

import com.yx.schoolcut.TabActivity;

import de.greenrobot.event.EventBus;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

public class MyReceiveMessageListener implements RongIMClient.OnReceiveMessageListener {
    @Override
    public boolean onReceived(Message message, int left) {
        TabActivity.Point();
        // Decodes the encoded content bytes with the platform default charset, for every message
        // before any type check.
        System.out.println("接受的数据:"+new String(message.getContent().encode()));
        if (Conversation.ConversationType.CHATROOM==message.getConversationType()) {
            MessageContent messageContent = message.getContent(); // 消息内容
            if (messageContent instanceof TextMessage) {//这个地方消息类型是根据自己项目需求进行判断,这个判断并不通用,把TextMessage消息类型换成自己要处理的类型即可...
                TextMessage textMessage = (TextMessage) messageContent;
                EventBus.getDefault().post(new CharRoomEvent(message,true));
                System.out.println("聊天室接收的数据:"+textMessage.getContent());
            }
            return true; // 代表自己处理完，不需要交给监听者处理。如果return false,则还会有别的监听者进行处理...
        }else if (Conversation.ConversationType.PRIVATE==message.getConversationType()){
            MessageContent messageContent = message.getContent(); // 消息内容
            if (messageContent instanceof TextMessage) {//这个地方消息类型是根据自己项目需求进行判断,这个判断并不通用,把TextMessage消息类型换成自己要处理的类型即可...
                TextMessage textMessage = (TextMessage) messageContent;
                // Posts the same event as the chat-room branch, so subscribers must check the
                // message's conversation type to tell them apart.
                EventBus.getDefault().post(new CharRoomEvent(message,true));
                System.out.println("会话列表接受到的数据:"+textMessage.getContent());
            }
            return true; // 代表自己处理完，不需要交给监听者处理。如果return false,则还会有别的监听者进行处理...
        }
        // Any other conversation type is also reported as handled, without posting an event.
        return true;
    }
}
