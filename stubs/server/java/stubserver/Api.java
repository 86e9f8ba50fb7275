// Stub replacement of the app's server: one handler per ScConstants.Global URL the app calls,
// taking the request as the app sends it (token header, form field postparam, path parameters)
// and answering the fields the app reads.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import stubserver.State.User;
import stubserver.State.Video;
import stubserver.StubServer.Refused;
import stubserver.StubServer.Req;

import static stubserver.StubServer.answer;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.okList;
import static stubserver.StubServer.state;

final class Api {

	static final String FILES = "http://app.videoapp.example/files/";
	static final int VIDEO_PAGE = 6;
	static final int PEOPLE_PAGE = 20;
	static final int ACTIVE_PAGE = 10;
	static final int SCHOOL_PAGE = 20;
	private static final Random random = new SecureRandom();

	/** user/token: the token is still good; the registration id sent with it now reaches this user */
	static JsonObject token(Req r) {
		User u = r.user();
		link(str(r.des(), "registrationId"), u);
		JsonObject c = new JsonObject();
		c.addProperty("token", r.token);
		return ok(c);
	}

	/** user/authcode: postparam is the phone number; the code reaches StubServer.smsCode */
	static JsonObject authcode(Req r) {
		String phone = r.form("postparam").trim();
		if (!phone.matches("1\\d{10}")) {
			throw new Refused(1001, "请输入正确手机号");
		}
		state.codes.put(phone, String.format("%06d", random.nextInt(1000000)));
		return ok(null);
	}

	/** user/create: sign-up by phone (channel 0, with the code) or sign-in by openid (channel 1/2) */
	static JsonObject create(Req r) {
		JsonObject p = r.des();
		String name = str(p, "userName");
		int channel = num(p, "channel");
		if (name.isEmpty()) {
			throw new Refused(1001, "用户名不能为空");
		}
		User u = null;
		if (channel == 0) {
			if (state.userByPhone(name) != null) {
				throw new Refused(1002, "该手机号已注册");
			}
			if (str(p, "userPassword").isEmpty()) {
				throw new Refused(1001, "密码不能为空");
			}
			useCode(name, str(p, "code"));
			u = newUser();
			u.phone = name;
			u.password = str(p, "userPassword");
			u.nickName = "用户" + name.substring(name.length() - 4);
		} else {
			for (User each : state.users.values()) {
				if (name.equals(each.openid) && each.channel == channel) {
					u = each;
				}
			}
			if (u == null) {
				u = newUser();
				u.openid = name;
				u.channel = channel;
			}
		}
		return signedIn(u, p);
	}

	/** user/login: phone and password */
	static JsonObject login(Req r) {
		JsonObject p = r.des();
		User u = state.userByPhone(str(p, "userName"));
		if (u == null || !u.password.equals(str(p, "userPassword"))) {
			throw new Refused(1004, "用户名或密码错误");
		}
		return signedIn(u, p);
	}

	/** user/resetpwd: phone, code and the new password */
	static JsonObject resetpwd(Req r) {
		JsonObject p = r.des();
		User u = state.userByPhone(str(p, "userName"));
		if (u == null) {
			throw new Refused(1005, "该手机号未注册");
		}
		useCode(u.phone, str(p, "code"));
		u.password = str(p, "newPassword");
		return ok(null);
	}

	/** user/pic: postparam {"userId","pic":"<base64 jpeg>"}; answers content.headPic */
	static JsonObject pic(Req r) {
		User u = r.user();
		byte[] data;
		try {
			data = Base64.getDecoder().decode(str(r.plain(), "pic"));
		} catch (IllegalArgumentException e) {
			throw new Refused(1001, "参数错误");
		}
		if (data.length == 0) {
			throw new Refused(1001, "头像不能为空");
		}
		boolean jpeg = data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
		String name = "avatar_" + u.externalId + "_" + System.currentTimeMillis() + (jpeg ? ".jpg" : ".png");
		state.files.put(name, data);
		u.headPic = FILES + name;
		JsonObject c = new JsonObject();
		c.addProperty("headPic", u.headPic);
		return ok(c);
	}

	/** user/imput: {"item":"school"|"tag","value":...} a school or tag added by hand */
	static JsonObject imput(Req r) {
		r.user();
		JsonObject p = r.plain();
		String value = str(p, "value").trim();
		if (value.isEmpty()) {
			throw new Refused(1001, "内容不能为空");
		}
		List<String> list = str(p, "item").equals("school") ? state.schools : state.tags;
		if (!list.contains(value)) {
			list.add(value);
		}
		return ok(null);
	}

	/**
	 * user/complete: the profile screen's save, postparam {"userId","nickName","signature"[,"school"][,"tags":[..]]};
	 * the profile is then complete (first false)
	 */
	static JsonObject complete(Req r) {
		User u = r.user();
		JsonObject p = r.plain();
		u.nickName = str(p, "nickName");
		u.signature = str(p, "signature");
		if (p.has("school")) {
			u.school = str(p, "school");
		}
		if (p.has("tags")) {
			u.tags = new ArrayList<String>();
			for (JsonElement t : p.getAsJsonArray("tags")) {
				u.tags.add(t.getAsString());
			}
		}
		u.first = false;
		return ok(card(u, u));
	}

	/** user/regim: the token the IM client connects with (one per user) */
	static JsonObject regim(Req r) {
		User u = r.user();
		String token = null;
		for (Map.Entry<String, Integer> e : state.imTokens.entrySet()) {
			if (e.getValue() == u.externalId) {
				token = e.getKey();
			}
		}
		if (token == null) {
			token = "im" + UUID.randomUUID().toString().replace("-", "");
			state.imTokens.put(token, u.externalId);
		}
		JsonObject c = new JsonObject();
		c.addProperty("token", token);
		return ok(c);
	}

	/** collect/device: stored; the device's push registration (by deviceId = imei) now reaches this user */
	static JsonObject device(Req r) {
		User u = r.user();
		JsonObject p = r.des();
		p.addProperty("externalId", u.externalId);
		state.devices.add(p);
		link(state.devicesByImei.get(str(p, "deviceId")), u);
		return ok(null);
	}

	/** user/createChatRoom: {"chatroomId"} starts a live video in that room; each fan gets a push */
	static JsonObject createChatRoom(Req r) {
		User u = r.user();
		String groupId = str(r.plain(), "chatroomId");
		if (groupId.isEmpty() || state.videoByGroup(groupId) != null) {
			throw new Refused(1001, "聊天室已存在");
		}
		Video v = new Video();
		v.id = state.nextVideoId++;
		v.hashed_id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		v.userId = u.externalId;
		v.title = "";// the streaming cloud gives it (streamTitle)
		v.state = 1;
		v.groupId = groupId;
		v.createTime = System.currentTimeMillis();
		state.videos.add(v);
		ImPush.rooms(u.externalId).put(groupId, state.nextMessageId - 1);
		JsonObject video = new JsonObject();
		video.addProperty("role", u.role);
		video.addProperty("hashed_id", v.hashed_id);
		video.addProperty("userId", String.valueOf(u.externalId));
		video.addProperty("time", String.valueOf(v.createTime));
		JsonObject extras = new JsonObject();
		extras.add("video", video);
		for (int fan : state.fans(u.externalId)) {
			for (Map.Entry<String, Integer> e : state.regUsers.entrySet()) {
				if (e.getValue() == fan) {
					ImPush.addPush(e.getKey(), "message", "校园直播", "你关注的" + u.nickName + "开始直播了", extras.toString());
					ImPush.addPush(e.getKey(), "notification", "校园直播", "你关注的" + u.nickName + "开始直播了", extras.toString());
				}
			}
		}
		return ok(video(v));
	}

	/** the streaming cloud's title of a published stream goes to the newest open room still without one */
	static void streamTitle(String title) {
		for (int i = state.videos.size() - 1; i >= 0; i--) {
			Video v = state.videos.get(i);
			if (v.state == 1 && v.title.isEmpty()) {
				v.title = title;
				return;
			}
		}
	}

	/** video/videoList: {"type","page","role"[,"videoId"]} live and replay videos of role 1 or 2 users */
	static JsonObject videoList(Req r) {
		r.guest();
		JsonObject p = r.plain();
		int role = num(p, "role");
		List<Video> list = new ArrayList<Video>();
		for (Video v : feed()) {
			if (state.users.get(v.userId).role == role) {
				list.add(v);
			}
		}
		int from = (Math.max(num(p, "page"), 1) - 1) * VIDEO_PAGE;
		if (num(p, "type") == 0) {
			from = 0;
		} else if (p.has("videoId")) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).id == num(p, "videoId")) {
					from = i + 1;
				}
			}
		}
		return okList(videos(list, from));
	}

	/** video/videoByUserId: {"userId","page"} one user's live and replay videos */
	static JsonObject videoByUserId(Req r) {
		r.guest();
		JsonObject p = r.plain();
		List<Video> list = new ArrayList<Video>();
		for (Video v : feed()) {
			if (v.userId == num(p, "userId")) {
				list.add(v);
			}
		}
		return okList(videos(list, (Math.max(num(p, "page"), 1) - 1) * VIDEO_PAGE));
	}

	/** liveUser/refreshLiveStatus: {"hash_ids":"h1,h2,..","role"} each video as it is now, in that order */
	static JsonObject refreshLiveStatus(Req r) {
		r.guest();
		JsonArray list = new JsonArray();
		for (String hash : str(r.plain(), "hash_ids").split(",")) {
			Video v = state.video(hash.trim());
			if (v != null) {
				JsonObject o = video(v);
				o.addProperty("liveId", v.id);
				o.addProperty("likeCount", v.praise);
				list.add(o);
			}
		}
		return ok(list);
	}

	/** liveUser/userAccess: {"liveId":hashed_id,"state"} joins the room; answers isPraised, totalUser, userList */
	static JsonObject userAccess(Req r) {
		Object viewer = r.viewer();
		Video v = shown(str(r.plain(), "liveId"));
		if (v.viewers.add(viewer)) {
			v.audience++;
		}
		JsonArray users = new JsonArray();
		for (Object each : v.viewers) {
			if (each instanceof Integer && !each.equals(viewer)) {
				User u = state.users.get(each);
				JsonObject o = new JsonObject();
				o.addProperty("userId", u.externalId);
				o.addProperty("nickName", u.nickName);
				o.addProperty("headPic", u.headPic);
				users.add(o);
			}
		}
		JsonObject c = new JsonObject();
		c.addProperty("isPraised", v.likers.contains(viewer) ? 1 : 0);
		c.addProperty("totalUser", v.audience);
		c.add("userList", users);
		return ok(c);
	}

	/** liveUser/liveLike: {"liveUserId","liveId":hashed_id,"likeCount":n} adds n likes; answers totalLike */
	static JsonObject liveLike(Req r) {
		User u = r.user();
		JsonObject p = r.plain();
		Video v = shown(str(p, "liveId"));
		v.praise += Math.max(num(p, "likeCount"), 0);
		v.likers.add(u.externalId);
		JsonObject c = new JsonObject();
		c.addProperty("totalLike", v.praise);
		return ok(c);
	}

	/** liveUser/userExit: {"liveId":hashed_id,"state"} leaves the room */
	static JsonObject userExit(Req r) {
		Object viewer = r.viewer();
		Video v = state.video(str(r.plain(), "liveId"));
		if (v != null && v.viewers.remove(viewer) && v.audience > 0) {
			v.audience--;
		}
		return ok(null);
	}

	/** liveUser/refreshPraiseNum/{groupId}: content.praiseNum */
	static JsonObject refreshPraiseNum(Req r) {
		r.guest();
		Video v = state.videoByGroup(r.params[0]);
		if (v == null) {
			throw new Refused(1001, "直播不存在");
		}
		JsonObject c = new JsonObject();
		c.addProperty("praiseNum", v.praise);
		return ok(c);
	}

	/** social/follow (3DES): {"fromId","targetId","state":1 follow|0 unfollow,"serial"} */
	static JsonObject follow(Req r) {
		User u = r.user();
		JsonObject p = r.des();
		User target = state.users.get(num(p, "targetId"));
		if (target == null || target == u) {
			throw new Refused(1001, "不能关注该用户");
		}
		if (num(p, "state") == 1) {
			state.following(u.externalId).add(target.externalId);
		} else {
			state.following(u.externalId).remove(target.externalId);
		}
		JsonObject c = new JsonObject();
		c.addProperty("followState", num(p, "state"));
		return ok(c);
	}

	/** social/card/{id} and user/info/{id}: the user's card as the asker sees it */
	static JsonObject card(Req r) {
		User viewer = r.guest();
		User u = state.users.get(r.param(0));
		if (u == null) {
			throw new Refused(1001, "用户不存在");
		}
		return ok(card(u, viewer));
	}

	/** social/followlist/{id}[/{page}]: whom the user follows */
	static JsonObject followList(Req r) {
		User viewer = r.user();
		return okList(people(new ArrayList<Integer>(state.following(r.param(0))), viewer, r));
	}

	/** social/fanlist/{id}[/{page}]: the user's fans; followState 1 where the asker follows back */
	static JsonObject fanList(Req r) {
		User viewer = r.user();
		return okList(people(state.fans(r.param(0)), viewer, r));
	}

	/** pub/splash: content.current / content.next */
	static JsonObject splash(Req r) {
		return ok(state.splash);
	}

	/** pub/update/{version}/{deviceType}: the latest version */
	static JsonObject update(Req r) {
		return ok(state.update);
	}

	/** pub/conf: contentList of {target,value} */
	static JsonObject conf(Req r) {
		return okList(state.conf);
	}

	/** collect/feedback: {"feedback"} */
	static JsonObject feedback(Req r) {
		User u = r.user();
		JsonObject p = r.plain();
		p.addProperty("externalId", u.externalId);
		state.feedback.add(p);
		return ok(null);
	}

	/** video/videoEnd: {"groupId","saveState":"1" keep as a replay|"0" delete} ends the user's broadcast */
	static JsonObject videoEnd(Req r) {
		User u = r.user();
		JsonObject p = r.plain();
		Video v = state.videoByGroup(str(p, "groupId"));
		if (v == null || v.userId != u.externalId) {
			throw new Refused(1001, "直播不存在");
		}
		if (v.state != 1) {
			throw new Refused(1001, "直播已结束");
		}
		v.state = str(p, "saveState").equals("0") ? 4 : 3;
		v.duration = String.format(Locale.US, "%.1f", (System.currentTimeMillis() - v.createTime) / 1000.0);
		v.viewers.clear();
		return ok(null);
	}

	/** active/activeList: {"page"} */
	static JsonObject activeList(Req r) {
		r.guest();
		int from = (Math.max(num(r.plain(), "page"), 1) - 1) * ACTIVE_PAGE;
		JsonArray list = new JsonArray();
		for (int i = from; i < Math.min(from + ACTIVE_PAGE, state.activities.size()); i++) {
			list.add(state.activities.get(i));
		}
		return okList(list);
	}

	/** report/report: {"videoId","hashed_id","role","content","state"}; the same user again -> 2001 */
	static JsonObject report(Req r) {
		User u = r.user();
		JsonObject p = r.plain();
		for (JsonObject each : state.reports) {
			if (num(each, "externalId") == u.externalId && str(each, "hashed_id").equals(str(p, "hashed_id"))) {
				throw new Refused(2001, "重复举报");
			}
		}
		p.addProperty("externalId", u.externalId);
		state.reports.add(p);
		return ok(null);
	}

	/** search/1/school/{skip}/{page}: the schools after the first {skip} (the app already lists those) */
	static JsonObject school(Req r) {
		r.guest();
		List<String> rest = state.schools.subList(Math.min(r.param(0), state.schools.size()), state.schools.size());
		int from = (Math.max(r.param(1), 1) - 1) * SCHOOL_PAGE;
		JsonArray items = new JsonArray();
		for (int i = from; i < Math.min(from + SCHOOL_PAGE, rest.size()); i++) {
			JsonObject o = new JsonObject();
			o.addProperty("schoolName", rest.get(i));
			items.add(o);
		}
		JsonObject o = answer(200);
		o.addProperty("total", rest.size());
		o.add("itemList", items);
		return o;
	}

	// ---- helpers

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static int num(JsonObject o, String key) {
		try {
			return str(o, key).isEmpty() ? 0 : o.get(key).getAsInt();
		} catch (RuntimeException e) {
			throw new Refused(1001, "参数错误");
		}
	}

	private static void useCode(String phone, String code) {
		if (!code.equals(state.codes.get(phone))) {
			throw new Refused(1003, "验证码错误");
		}
		state.codes.remove(phone);
	}

	private static User newUser() {
		User u = new User();
		u.externalId = state.nextUserId++;
		u.first = true;
		state.users.put(u.externalId, u);
		return u;
	}

	private static JsonObject signedIn(User u, JsonObject p) {
		String token = UUID.randomUUID().toString().replace("-", "");
		state.tokens.put(token, u.externalId);
		link(str(p, "registrationId"), u);
		JsonObject c = new JsonObject();
		c.addProperty("token", token);
		c.addProperty("externalId", u.externalId);
		c.addProperty("role", u.role);
		c.addProperty("first", u.first);
		return ok(c);
	}

	/** pushes to this registration id now go to this user */
	private static void link(String regId, User u) {
		if (regId != null && !regId.isEmpty()) {
			state.regUsers.put(regId, u.externalId);
		}
	}

	/** a video a viewer may open (not deleted) */
	private static Video shown(String hashedId) {
		Video v = state.video(hashedId);
		if (v == null || v.state == 4) {
			throw new Refused(1001, "该视频已下线");
		}
		return v;
	}

	/** live and replay videos, the live ones first, newest first */
	private static List<Video> feed() {
		List<Video> list = new ArrayList<Video>();
		for (Video v : state.videos) {
			if (v.state == 1 || v.state == 3) {
				list.add(v);
			}
		}
		Collections.sort(list, (a, b) -> a.state != b.state ? a.state - b.state : Long.compare(b.createTime, a.createTime));
		return list;
	}

	private static JsonArray videos(List<Video> list, int from) {
		JsonArray out = new JsonArray();
		for (int i = from; i < Math.min(from + VIDEO_PAGE, list.size()); i++) {
			out.add(video(list.get(i)));
		}
		return out;
	}

	/**
	 * A video row. The cover is not sent (typePic ""): the app builds it as pic_prefix + path with
	 * its 5th segment replaced by pic_suffix + hashed_id + "." + pic_suffix + ".1.jpg".
	 */
	static JsonObject video(Video v) {
		User u = state.users.get(v.userId);
		JsonObject o = new JsonObject();
		o.addProperty("id", v.id);
		o.addProperty("hashed_id", v.hashed_id);
		o.addProperty("userId", String.valueOf(v.userId));
		o.addProperty("userName", u.nickName);
		o.addProperty("pic", u.headPic);
		o.addProperty("url", FILES + (v.state == 1 ? "live/" + v.hashed_id + ".flv" : "videos/" + v.hashed_id + ".mp4"));
		o.addProperty("size", v.size);
		o.addProperty("title", v.title);
		o.addProperty("audience", v.audience);
		o.addProperty("praise", v.praise);
		o.addProperty("state", v.state);
		o.addProperty("path", "videos/" + v.userId + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date(v.createTime)) + "/mp4/" + v.hashed_id + ".mp4");
		o.addProperty("groupId", v.groupId);
		o.addProperty("createTime", v.createTime);
		o.addProperty("duration", v.duration);
		o.addProperty("type", 0);
		o.addProperty("typePic", "");
		o.addProperty("screenType", v.screenType);
		o.addProperty("m3u8Url", FILES + "hls/" + v.hashed_id + ".m3u8");
		return o;
	}

	/** the card of u as viewer (null when signed out) sees it */
	static JsonObject card(User u, User viewer) {
		int movie = 0;
		for (Video v : state.videos) {
			if (v.userId == u.externalId && (v.state == 1 || v.state == 3)) {
				movie++;
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("externalId", u.externalId);
		o.addProperty("nickName", u.nickName);
		o.addProperty("chatName", u.nickName);
		o.addProperty("headPic", u.headPic);
		o.addProperty("state", u.signature);
		o.addProperty("movie", movie);
		o.addProperty("follower", state.following(u.externalId).size());
		o.addProperty("followState", viewer != null && state.following(viewer.externalId).contains(u.externalId) ? 1 : 0);
		o.addProperty("fan", state.fans(u.externalId).size());
		o.addProperty("role", u.role);
		o.addProperty("school", u.school);
		JsonArray tags = new JsonArray();
		for (String t : u.tags) {
			tags.add(t);
		}
		o.add("tags", tags);
		return o;
	}

	/** follow / fan rows; all of them without a page parameter, else 20 a page */
	private static JsonArray people(List<Integer> ids, User viewer, Req r) {
		int from = 0;
		int to = ids.size();
		if (r.params.length > 1) {
			from = Math.min((Math.max(r.param(1), 1) - 1) * PEOPLE_PAGE, ids.size());
			to = Math.min(from + PEOPLE_PAGE, ids.size());
		}
		JsonArray out = new JsonArray();
		for (int id : ids.subList(from, to)) {
			User u = state.users.get(id);
			JsonObject o = new JsonObject();
			o.addProperty("externalId", u.externalId);
			o.addProperty("nickName", u.nickName);
			o.addProperty("headPic", u.headPic);
			o.addProperty("followState", state.following(viewer.externalId).contains(id) ? 1 : 0);
			out.add(o);
		}
		return out;
	}
}
