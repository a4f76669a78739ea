package com.lannora.accessibility;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class color {
		public static final int colorAccent = 0x7f0e0042;
		public static final int colorPrimary = 0x7f0e0047;
		public static final int colorPrimaryDark = 0x7f0e0048;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f0900ff;
		public static final int activity_vertical_margin = 0x7f090145;
	}
	public static final class id {
		public static final int main_install = 0x7f0a0000;
	}
	public static final class layout {
		public static final int activity_main = 0x7f04001d;
	}
	public static final class mipmap {
		public static final int ic_launcher = 0x7f030000;
	}
	public static final class string {
		public static final int app_name = 0x7f0800a3;
		public static final int auto_service_title = 0x7f0800af;
		public static final int auto_service_des = 0x7f0800ae;
		public static final int auto_service_next = 0x7f080011;
		public static final int auto_service_install = 0x7f080010;
		public static final int auto_service_exchange = 0x7f08000f;
		public static final int auto_service_ensure = 0x7f08000e;
		public static final int auto_service_complete = 0x7f08000d;
	}
	public static final class xml {
		public static final int accessibility = 0x7f060000;
	}
}
