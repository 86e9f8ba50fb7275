// Stub replacement of the IM cloud and the push cloud the app's SDKs talk to:
// IM connect / join / quit / send / poll with the token REGIM issued, push register / poll
// by the device's registration id. Answers {"code":200,...}, {"code":401} or {"code":404}.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import stubserver.State.ImMessage;
import stubserver.State.Push;
import stubserver.StubServer.Req;

import static stubserver.StubServer.state;

final class ImPush {

	/** /im/connect form token: the user id the IM token belongs to */
	static JsonObject connect(Req r) {
		Integer id = state.imTokens.get(r.form("token"));
		if (id == null) {
			return code(401);
		}
		JsonObject o = code(200);
		o.addProperty("userId", String.valueOf(id));
		return o;
	}

	/**
	 * /im/join form token, roomId: from now on the room's messages reach this user (joining a room it
	 * is already in, as a broadcaster does after createChatRoom, keeps the earlier start)
	 */
	static JsonObject join(Req r) {
		Integer id = state.imTokens.get(r.form("token"));
		if (id == null) {
			return code(401);
		}
		rooms(id).putIfAbsent(r.form("roomId"), state.nextMessageId - 1);
		return code(200);
	}

	/** /im/quit form token, roomId */
	static JsonObject quit(Req r) {
		Integer id = state.imTokens.get(r.form("token"));
		if (id == null) {
			return code(401);
		}
		rooms(id).remove(r.form("roomId"));
		return code(200);
	}

	/** /im/send form token, type, targetId, objectName, content */
	static JsonObject send(Req r) {
		Integer id = state.imTokens.get(r.form("token"));
		if (id == null) {
			return code(401);
		}
		String type = r.form("type");
		String target = r.form("targetId");
		if (type.equals("PRIVATE") ? !target.matches("\\d+") || !state.users.containsKey(Integer.valueOf(target)) : !type.equals("CHATROOM")) {
			return code(404);
		}
		ImMessage m = store(String.valueOf(id), type, target, r.form("objectName"), r.form("content"));
		JsonObject o = code(200);
		o.addProperty("messageId", m.messageId);
		o.addProperty("sentTime", m.sentTime);
		return o;
	}

	/**
	 * /im/poll?token=T&after=N: messages after N for this user: private ones to it (targetId = the
	 * sender) and those of its rooms sent by others since it joined
	 */
	static JsonObject poll(Req r) {
		Integer id = state.imTokens.get(r.form("token"));
		if (id == null) {
			return code(401);
		}
		String me = String.valueOf(id);
		long after = r.form("after").isEmpty() ? 0 : Long.parseLong(r.form("after"));
		JsonArray list = new JsonArray();
		for (ImMessage m : state.messages) {
			Long joined = rooms(id).get(m.targetId);
			boolean mine = m.type.equals("PRIVATE") ? m.targetId.equals(me)
					: !m.senderUserId.equals(me) && joined != null && m.messageId > joined;
			if (m.messageId > after && mine) {
				JsonObject o = new JsonObject();
				o.addProperty("messageId", m.messageId);
				o.addProperty("senderUserId", m.senderUserId);
				o.addProperty("targetId", m.type.equals("PRIVATE") ? m.senderUserId : m.targetId);
				o.addProperty("type", m.type);
				o.addProperty("objectName", m.objectName);
				o.addProperty("content", m.content);
				o.addProperty("sentTime", m.sentTime);
				list.add(o);
			}
		}
		JsonObject o = code(200);
		o.add("messages", list);
		return o;
	}

	/** /push/register form imei: the device's registration id (the same one each time) */
	static JsonObject register(Req r) {
		String regId = state.devicesByImei.get(r.form("imei"));
		if (regId == null) {
			regId = "R" + (100000 + state.devicesByImei.size() + 1);
			state.devicesByImei.put(r.form("imei"), regId);
		}
		JsonObject o = code(200);
		o.addProperty("registrationId", regId);
		return o;
	}

	/** /push/poll?regId=R&after=N: the device's pushes after N */
	static JsonObject pushPoll(Req r) {
		String regId = r.form("regId");
		if (!state.devicesByImei.containsValue(regId)) {
			return code(404);
		}
		long after = r.form("after").isEmpty() ? 0 : Long.parseLong(r.form("after"));
		JsonArray list = new JsonArray();
		for (Push p : state.pushes) {
			if (p.regId.equals(regId) && p.id > after) {
				JsonObject o = new JsonObject();
				o.addProperty("id", p.id);
				o.addProperty("kind", p.kind);
				o.addProperty("title", p.title);
				o.addProperty("message", p.message);
				o.addProperty("extras", p.extras);
				list.add(o);
			}
		}
		JsonObject o = code(200);
		o.add("pushes", list);
		return o;
	}

	static ImMessage store(String from, String type, String targetId, String objectName, String content) {
		ImMessage m = new ImMessage();
		m.messageId = state.nextMessageId++;
		m.senderUserId = from;
		m.type = type;
		m.targetId = targetId;
		m.objectName = objectName;
		m.content = content;
		m.sentTime = System.currentTimeMillis();
		state.messages.add(m);
		return m;
	}

	static Push addPush(String regId, String kind, String title, String message, String extras) {
		Push p = new Push();
		p.id = state.nextPushId++;
		p.regId = regId;
		p.kind = kind;
		p.title = title;
		p.message = message;
		p.extras = extras;
		state.pushes.add(p);
		return p;
	}

	/** the rooms a user has joined, with the last message id at joining */
	static Map<String, Long> rooms(int userId) {
		Map<String, Long> rooms = state.rooms.get(userId);
		if (rooms == null) {
			rooms = new HashMap<String, Long>();
			state.rooms.put(userId, rooms);
		}
		return rooms;
	}

	private static JsonObject code(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		return o;
	}
}
