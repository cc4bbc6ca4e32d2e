/*
 * Static lookup tables shared by activities: device directory handles, API and permission name
 * lists, five boolean flag arrays, and drawable ids plus text for a set of preset profiles. Every
 * field is public static final and read by index, so callers depend on the order of entries. The
 * array contents themselves can still be changed.
 */
package com.belvinix.activity;

import android.os.Environment;

import com.belvinix.R;

import java.io.File;

public class ActivityConstants {

	/**
	 * These four directories are resolved once, when the class is first loaded, and are not looked
	 * up again afterwards.
	 */
	public static final File externalStorageDir = Environment.getExternalStorageDirectory();
	
	public static final File dataDir = Environment.getDataDirectory();
	
	public static final File downloadCacheDir = Environment.getDownloadCacheDirectory();
	
	public static final File rootDir = Environment.getRootDirectory();
	
	/**
	 * Thirteen entries; the first one holds two names joined by a comma rather than a single name.
	 */
	public static final String[] apiNames = new String[] {
		"add_share,add_topic",
		"list_album",
		"upload_pic",
		"add_album",
		"set_user_face",
		"get_vip_info",
		"get_vip_rich_info",
		"get_intimate_friends_weibo",
		"match_nick_tips_weibo",
		"get_user_info",
		"get_simple_userinfo",
		"get_user_profile",
		"get_app_friends"};
	public static final String[] permissionNames = new String[]{
		"photo_upload",
		"read_user_photo",
		"read_user_status",
		"read_user_album",
		"read_user_comment",
		"read_user_feed",
		"publish_feed",
		"publish_share",
		"read_user_share",
		"status_update",
		"create_album",
		"admin_page"};
	/**
	 * Each of the five flag arrays holds nine values, fewer than the twelve permission names or
	 * thirteen API names, so any index above 8 is out of range for them.
	 */
	public static final boolean[] grantedFlags = new boolean[] {false,true,true,true,true,true,false,true,false};
	public static final boolean[] hiddenFlags = new boolean[] {false,true,true,true,false,false,false,false,false};
	public static final boolean[] ownerFlags = new boolean[] {false,false,true,true,false,true,false,false,false};
	public static final boolean[] visibleFlags = new boolean[] {false,true,true,true,false,true,false,false,false};
	public static final boolean[] requiredFlags = new boolean[] {false,false,true,true,true,true,true,true,true};
	
	public static final int[] coverIcons = new int[] {
		R.drawable.cover01,
		R.drawable.cover02,
		R.drawable.cover03,
		R.drawable.cover04,
		R.drawable.cover05,
		R.drawable.cover06,
		R.drawable.cover07,
		R.drawable.cover08,
		R.drawable.cover09,
		R.drawable.cover10};
	
	/**
	 * Eighteen entries, where largeAvatars, nicknames and bios have fifteen; the last three hold 0
	 * in place of a drawable id.
	 */
	public static final int[] smallAvatars = new int[] {
		R.drawable.m11_small,
		R.drawable.f1_small,
		R.drawable.f2_small,
		R.drawable.f4_small,
		R.drawable.f5_small,
		R.drawable.m3_small,
		R.drawable.m12_small,
		R.drawable.f6_small,
		R.drawable.f7_small,
		R.drawable.f8_small,
		R.drawable.f9_small,
		R.drawable.m13_small,
		R.drawable.m14_small,
		R.drawable.m16_small,
		R.drawable.f10_small,
		0,
		0,
		0
	};
	
	public static final int[] largeAvatars = new int[] {
		R.drawable.m11_large,
		R.drawable.f1_large,
		R.drawable.f2_large,
		R.drawable.f4_large,
		R.drawable.f5_large,
		R.drawable.m3_large,
		R.drawable.m12_large,
		R.drawable.f6_large,
		R.drawable.f7_large,
		R.drawable.f8_large,
		R.drawable.f9_large,
		R.drawable.m13_large,
		R.drawable.m14_large,
		R.drawable.m16_large,
		R.drawable.f10_large
	};
	
	/**
	 * Fifteen nicknames and fifteen bios, one per index from 0 to 14, the same length as
	 * largeAvatars.
	 */
	public static final String[] nicknames = new String[] {
		"钢铁猪猪侠",
		"芭芭啦",
		"Queenie WANG",
		"Crystal",
		"ご咖啡夜语︶ㄣ",
		"低调的,得瑟",
		"無心向上",
		"小胖球儿",
		"蜡笔小白",
		"囡囡naNan",
		"三宅一生",
		"coffee life",
		"Sebastian",
		"Made in china",
		"妖妖子"
	};
	
	public static final String[] bios = new String[] {
		"作为时尚达人，我比一般女生更喜欢逛街、购物、美容。这样的我，你愿意跟我交朋友吗？",
		"我很喜欢小动物，你也一样有爱心吗？你愿意和我交朋友、和我一起照顾小动物吗？",
		"我喜欢夜生活，感觉那样的我才更真实。怎么样，愿意和我一起去high吗？",
		"我一直觉得中国男人很man，我是英法混血，和我结婚的话，孩子就是中英法混血。你愿意吗？",
		"我是白骨精，工作能力出众，但每当夜晚面对空房间，感觉很寂寞。你愿意照顾我吗？",
		"性别女爱好…别人笑我忒疯癫，我笑别人看不穿。你愿意和这样一个我打交道吗?",
		"打拼这么多年，虽然房子车子都有了，可是心里很累，希望能有个女人来陪我一起走。你愿意吗？",
		"都说今年流行微胖女，太好了，终于熬出头了！！！怎么样，你愿意和我交朋友吗？",
		"很喜欢小盆友结婚之后你愿意和我生一个属于自己的宝宝么",
		"你愿意自己的女朋友是一名模特总出现在各大杂志以及展会上进行美丽的展示吗？",
		"作为一名女教师，每天把全部的爱都奉献给了学生们，我希望把我最特别的的爱给最特别的你。你愿意吗",
		"我平常工作很忙，应酬也多，可能没有足够的时间陪你…你会考虑我做你的男朋友吗？",
		"我是一名健身教练，愿意找一个充满肌肉力量型的型男吗？",
		"我为IT代言，我就是传说中的IT民工一枚。每日与代码作伴，真心疯了，你愿意解救我",
		"希望在茫茫人海中找到最靠谱的他！你愿意做我最靠谱的那个他吗"
	};
	
}
