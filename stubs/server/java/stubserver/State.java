// Stub replacement of the app's server: the data it holds for one run (users, tokens, follows,
// videos, reports, IM messages, pushes), filled from seed.json by reset(). Tests read it through
// StubServer.state; the handlers change it under StubServer's lock.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {

	public static class User {
		public int externalId;
		public String phone;
		public String password;
		public String openid;// third-party sign-in: openid and channel (1 WeChat, 2 Weibo)
		public int channel;
		public String nickName = "";
		public String headPic = "";
		public String signature = "";
		public int role = 1;// 1 normal (Square), 2 VIP (Class)
		public String school = "";
		public List<String> tags = new ArrayList<String>();
		public boolean first;// true until the profile is completed
		public String token;// seed only: a token the user starts with
	}

	public static class Video {
		public int id;
		public String hashed_id;
		public int userId;
		public String title;
		public int state;// 1 live, 3 replay, 4 deleted
		public String groupId;// the chat room id
		public long createTime;
		public int minutesAgo;// seed only: createTime = load time - minutesAgo
		public String duration = "0";
		public String size = "";
		public int audience;
		public int praise;
		public int screenType = 2;
		public transient Set<Object> viewers = new LinkedHashSet<Object>();// user ids (Integer) and guest tokens
		public transient Set<Integer> likers = new LinkedHashSet<Integer>();
	}

	public static class ImMessage {
		public long messageId;
		public String senderUserId;
		public String type;// PRIVATE or CHATROOM
		public String targetId;// the receiver's id or the room id
		public String objectName;
		public String content;
		public long sentTime;
	}

	public static class Push {
		public long id;
		public String regId;
		public String kind;// message or notification
		public String title;
		public String message;
		public String extras;
	}

	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<String, Integer> tokens = new HashMap<String, Integer>();// app token -> externalId
	public final Map<String, Integer> imTokens = new HashMap<String, Integer>();// IM token (REGIM) -> externalId
	public final Map<String, String> codes = new HashMap<String, String>();// phone -> last code sent
	public final Map<Integer, Set<Integer>> follows = new LinkedHashMap<Integer, Set<Integer>>();// fromId -> targetIds
	public final List<Video> videos = new ArrayList<Video>();
	public final List<JsonObject> reports = new ArrayList<JsonObject>();// each with "userId" added
	public final List<JsonObject> feedback = new ArrayList<JsonObject>();
	public final List<JsonObject> devices = new ArrayList<JsonObject>();
	public final List<String> schools = new ArrayList<String>();
	public final List<String> tags = new ArrayList<String>();// tags added by hand (IMPUT)
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();// uploaded files by name
	public final List<ImMessage> messages = new ArrayList<ImMessage>();
	public final Map<Integer, Map<String, Long>> rooms = new HashMap<Integer, Map<String, Long>>();// user -> joined room -> last message id at join
	public final Map<String, String> devicesByImei = new HashMap<String, String>();// imei -> registration id
	public final Map<String, Integer> regUsers = new HashMap<String, Integer>();// registration id -> externalId
	public final List<Push> pushes = new ArrayList<Push>();
	public JsonArray conf;
	public JsonObject splash;
	public JsonObject update;
	public JsonArray activities;
	public Map<String, String> pages = new HashMap<String, String>();// html pages under /files/
	public int nextUserId = 1001;
	public int nextVideoId = 1;
	public long nextMessageId = 1;
	public long nextPushId = 1;

	static class Seed {
		JsonArray conf;
		JsonObject splash;
		JsonObject update;
		JsonArray activities;
		Map<String, String> pages;
		List<String> schools;
		List<User> users;
		List<int[]> follows;
		List<Video> videos;
	}

	static State load() {
		try (Reader in = new InputStreamReader(StubServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
			Seed seed = new Gson().fromJson(in, Seed.class);
			State s = new State();
			s.conf = seed.conf;
			s.splash = seed.splash;
			s.update = seed.update;
			s.activities = seed.activities;
			s.pages.putAll(seed.pages);
			s.schools.addAll(seed.schools);
			for (User u : seed.users) {
				s.users.put(u.externalId, u);
				s.tokens.put(u.token, u.externalId);
				s.nextUserId = Math.max(s.nextUserId, u.externalId + 1);
			}
			for (int[] f : seed.follows) {
				s.following(f[0]).add(f[1]);
			}
			long now = System.currentTimeMillis();
			for (Video v : seed.videos) {
				v.createTime = now - v.minutesAgo * 60000L;
				v.viewers = new LinkedHashSet<Object>();
				v.likers = new LinkedHashSet<Integer>();
				s.videos.add(v);
				s.nextVideoId = Math.max(s.nextVideoId, v.id + 1);
			}
			return s;
		} catch (Exception e) {
			throw new IllegalStateException("seed.json", e);
		}
	}

	public Set<Integer> following(int userId) {
		Set<Integer> set = follows.get(userId);
		if (set == null) {
			set = new LinkedHashSet<Integer>();
			follows.put(userId, set);
		}
		return set;
	}

	public List<Integer> fans(int userId) {
		List<Integer> list = new ArrayList<Integer>();
		for (Map.Entry<Integer, Set<Integer>> e : follows.entrySet()) {
			if (e.getValue().contains(userId)) {
				list.add(e.getKey());
			}
		}
		return list;
	}

	public User userByPhone(String phone) {
		for (User u : users.values()) {
			if (phone != null && phone.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	public Video video(String hashedId) {
		for (Video v : videos) {
			if (v.hashed_id.equals(hashedId)) {
				return v;
			}
		}
		return null;
	}

	public Video videoByGroup(String groupId) {
		for (Video v : videos) {
			if (v.groupId.equals(groupId)) {
				return v;
			}
		}
		return null;
	}
}
