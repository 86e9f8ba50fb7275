/*
 * Builds the full HTTP endpoint addresses the app calls, each a constant that joins one base
 * address with a relative service path. Every field in Global calls getAPP_URL while Global is
 * being initialized, so all endpoints share one base, chosen by Constants.isTest.
 */
package com.yx.schoolcut.utils;

public class ScConstants {

	public static class Global {

		/**
		 * Returns the test-server base when Constants.isTest is true and the production base
		 * otherwise. Both end in a slash, so relative paths such as "user/token" can be added by
		 * plain string concatenation.
		 */
		public static String getAPP_URL() {
			String URL = "https://app.videoapp.example/api/";
			if (Constants.isTest) {
				URL = "https://dev.videoapp.example/SchoolCut/services/";
	        }
			
			return URL;
		}

		/************************** 公共接口 **************************/
		public static final String TOKEN = getAPP_URL() + "user/token"; // 获取Token
		/**
		 * Like every field here, this value is fixed when Global is first loaded. Setting
		 * Constants.isTest after that point does not change it, because getAPP_URL is not called
		 * again.
		 */
		public static final String OBTAIN_CODE = getAPP_URL() + "user/authcode"; // 获取验证码
		public static final String REGISTER = getAPP_URL() + "user/create"; // 注册
		public static final String LOGIN = getAPP_URL() + "user/login"; // 登录
		public static final String RESETPWD = getAPP_URL() + "user/resetpwd"; // 重置密码
		// 用户部分（修改头像、上传身份证
		public static final String AVATAR = getAPP_URL() + "user/pic"; // 修改头像
		public static final String IMPUT = getAPP_URL() + "user/imput"; // 上传身份证
		/**
		 * INFO keeps a trailing slash, so whatever is concatenated onto it becomes a further path
		 * segment. For example, INFO + "42" gives the base followed by "user/info/42".
		 */
		public static final String INFO = getAPP_URL() + "user/info/"; // 获取用户信息
		public static final String COMPLETE = getAPP_URL() + "user/complete"; // 完善用户信息
		// 上报部分
		public static final String REGIM = getAPP_URL() + "user/regim"; // 上报用户信息
		public static final String DEVICE = getAPP_URL() + "collect/device"; // 上报设备信息

		/************************** 私有接口 **************************/
		/******* 直播 *******/
		public static final String CREATECHATROOM = getAPP_URL() + "user/createChatRoom/";// 创建直播
		public static final String VIDEOLIST = getAPP_URL() + "video/videoList"; // 直播列表
		public static final String VIDEOBYUSERID = getAPP_URL() + "video/videoByUserId"; // 获取我的直播
		public static final String REFRESHLIVESTATUS = getAPP_URL() + "liveUser/refreshLiveStatus"; // 刷新直播状态
		public static final String USERACCESS = getAPP_URL() + "liveUser/userAccess"; // 用户加入直播间
		public static final String GETLIVEUSER = getAPP_URL() + "liveUser/getLiveUser"; // 获取聊天室成员
		public static final String LIVELIKE = getAPP_URL() + "liveUser/liveLike"; // 点赞、踩
		public static final String USEREXIT = getAPP_URL() + "liveUser/userExit"; // 退出聊天室
		// 社交部分
		public static final String FOLLOW = getAPP_URL() + "social/follow"; // 关注
		public static final String CARD = getAPP_URL() + "social/card/"; // 获取个人卡片
		public static final String FOLLOWLIST = getAPP_URL() + "social/followlist/"; // 获取关注列表
		public static final String FANLIST = getAPP_URL() + "social/fanlist/"; // 获取粉丝列表
		// 公共部分
		public static final String SPLASH = getAPP_URL() + "pub/splash"; // Splash接口
		public static final String UPADATE = getAPP_URL() + "pub/update"; // 服务器更新检测
		public static final String FEEDBACK = getAPP_URL() + "collect/feedback"; // 提交意见反馈
		public static final String VIDEODEL = getAPP_URL() + "video/videoDel"; // 删除直播(结束直播)
		public static final String VIDEOEND = getAPP_URL() + "video/videoEnd"; // 直播结束
		public static final String CONF = getAPP_URL() + "pub/conf"; // 通用配置接口
		// 活动部分
		public static final String ACTIVELIST = getAPP_URL() + "active/activeList"; // 获取活动列表
		// 视频部分
		public static final String REPORTVIDEO = getAPP_URL() + "report/report";
		// 搜索部分
		public static final String RETRIEVAL_SCHOOL = getAPP_URL() + "search/1/school/";	// 搜索学校		
		public static final String RETRIEVAL_LABEL = getAPP_URL() + "search/1/tag/";	// 搜索标签
		
		// 直播聊天室部分
		public static final String FRIENDS_LIST = getAPP_URL() + "social/friendlist/";  //	获取粉友列表
		/**
		 * Like FRIENDS_LIST and the two search paths, this ends in a slash, so text a caller
		 * appends forms the last path segment.
		 */
		public static final String REFRESH_PRAISE_NUM = getAPP_URL() + "liveUser/refreshPraiseNum/";	// 刷新点赞
	}
}
