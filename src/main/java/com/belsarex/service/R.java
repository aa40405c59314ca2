package com.belsarex.service;

public final class R {
	public static final class bool {
		public static final int disabled=0x7f060000;
		public static final int enabled=0x7f060001;
	}
	public static final class color {
		public static final int black=0x7f070000;
		public static final int blue=0x7f070001;
		public static final int orange=0x7f070002;
		public static final int red=0x7f070003;
		public static final int white=0x7f070004;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin=0x7f080000;
		public static final int activity_vertical_margin=0x7f080001;
		public static final int margin0=0x7f080002;
		public static final int margin10=0x7f080003;
		public static final int padding0=0x7f080004;
		public static final int padding10=0x7f080005;
		public static final int padding20=0x7f080006;
		public static final int padding5=0x7f080007;
		public static final int textsize14=0x7f080008;
		public static final int textsize16=0x7f080009;
		public static final int textsize18=0x7f08000a;
		public static final int textsize20=0x7f08000b;
	}
	public static final class drawable {
		public static final int bpatch=0x7f020000;
		public static final int gpatch=0x7f020001;
		public static final int ic_add=0x7f020002;
		public static final int ic_blueticks=0x7f020003;
		public static final int ic_editt=0x7f020005;
		public static final int ic_launcher=0x7f020007;
		public static final int ic_logo=0x7f020009;
		public static final int ic_nowifi=0x7f02000a;
		public static final int ic_reply=0x7f02000c;
		public static final int ic_return=0x7f02000d;
		public static final int ic_send=0x7f02000e;
		public static final int ic_stat=0x7f020010;
		public static final int ic_swipe=0x7f020011;
		public static final int ic_swipe_right=0x7f020012;
		public static final int ic_wifi=0x7f020014;
		public static final int wpatch=0x7f020016;
	}
	public static final class id {
		public static final int imageButton100=0x7f0c0005;
		public static final int imageView100=0x7f0c0009;
		public static final int linearLayout100=0x7f0c0008;
		public static final int relativeLayout100=0x7f0c0004;
		public static final int scrollView100=0x7f0c0007;
		public static final int textView100=0x7f0c0006;
	}
	public static final class layout {
		public static final int messages_fragment=0x7f030001;
	}
	public static final class raw {
		public static final int chickens_sound=0x7f040000;
		public static final int dead_rooster=0x7f040001;
		public static final int rooster_crow=0x7f040002;
		public static final int roostercrow_repeat=0x7f040003;
	}
	public static final class style {
		public static final int AppBaseTheme=0x7f0a0000;
		public static final int AppTheme=0x7f0a0001;
	}
}
