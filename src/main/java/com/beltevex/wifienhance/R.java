package com.beltevex.wifienhance;

public final class R {
    public static final class array {
        public static final int running_steps=0x7f060000;
    }
    public static final class attr {
        public static final int progressDrawable=0x7f010000;
        public static final int backgroundDrawable=0x7f010001;
        public static final int progress=0x7f010002;
        public static final int startAngle=0x7f010003;
        public static final int endAngle=0x7f010004;
    }
    public static final class color {
        public static final int base_bg=0x7f070000;
        public static final int switch_off_text=0x7f070001;
        public static final int switch_on_text=0x7f070002;
        public static final int solid_red=0x7f070003;
        public static final int solid_blue=0x7f070004;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
        public static final int num_progressbar_min_width=0x7f080002;
        public static final int step_margin_bottom=0x7f080003;
        public static final int switch_text_correction=0x7f080004;
        public static final int topbar_horizontal_padding=0x7f080005;
        public static final int topbar_vertical_correction=0x7f080006;
        public static final int topbar_btn_width=0x7f080007;
        public static final int topbar_btn_height=0x7f080008;
        public static final int switch_width=0x7f08000a;
        public static final int switch_height=0x7f08000b;
        public static final int content_horizontal_padding=0x7f08000c;
        public static final int content_vertical_padding=0x7f08000d;
        public static final int progress_vertical_margin=0x7f08000e;
        public static final int about_vertical_correction=0x7f080009;
    }
    public static final class drawable {
        public static final int progressbar_red=0x7f020012;
        public static final int ic_back=0x7f02000c;
        public static final int white=0x7f02001a;
        public static final int bg_progress_green=0x7f020002;
        public static final int bg_progress_orange=0x7f020003;
        public static final int bg_progress_red=0x7f020004;
        public static final int btn_black_normal=0x7f020006;
        public static final int drop_down_list_arrow=0x7f02000a;
        public static final int ic_switch_pressed=0x7f02000e;
        public static final int bg_progress_black=0x7f020001;
        public static final int ic_about=0x7f02000b;
        public static final int icon=0x7f02000f;
        public static final int transparent_background=0x7f020019;
        public static final int umeng_common_gradient_red=0x7f020018;
        public static final int btn_black_pressed=0x7f020007;
        public static final int umeng_common_gradient_orange=0x7f020017;
        public static final int bg_top_bar=0x7f020005;
        public static final int progressbar_orange=0x7f020011;
        public static final int selector_app_switch=0x7f020013;
        public static final int btn_blue_pressed=0x7f020009;
        public static final int selector_btn_blue=0x7f020015;
        public static final int bg_content=0x7f020000;
        public static final int selector_btn_black=0x7f020014;
        public static final int umeng_common_gradient_green=0x7f020016;
        public static final int ic_switch_normal=0x7f02000d;
        public static final int btn_blue_normal=0x7f020008;
        public static final int progressbar_green=0x7f020010;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0015;
        public static final int adView=0x7f0a000a;
        public static final int umeng_common_appIcon=0x7f0a000c;
        public static final int umeng_common_app=0x7f0a000b;
        public static final int umeng_common_progress_text=0x7f0a000d;
        public static final int umeng_common_notification_controller=0x7f0a000e;
        public static final int umeng_common_rich_notification_continue=0x7f0a000f;
        public static final int umeng_common_rich_notification_cancel=0x7f0a0010;
        public static final int umeng_common_notification=0x7f0a0011;
        public static final int umeng_common_title=0x7f0a0012;
        public static final int umeng_common_description=0x7f0a0013;
        public static final int umeng_common_progress_bar=0x7f0a0014;
        public static final int spread=0x7f0a0000;
        public static final int arc_progress=0x7f0a0001;
        public static final int view_center=0x7f0a0002;
        public static final int btn_switch=0x7f0a0003;
        public static final int running_step=0x7f0a0004;
        public static final int layout_progress=0x7f0a0005;
        public static final int actual_progress=0x7f0a0006;
        public static final int fantasy_progress=0x7f0a0007;
        public static final int progress=0x7f0a0008;
        public static final int tv_percentage=0x7f0a0009;
    }
    public static final class layout {
        public static final int fragment_wifi_enhancer=0x7f030000;
        public static final int progress=0x7f030001;
        public static final int progress_with_num=0x7f030002;
        public static final int qmadview=0x7f030003;
        public static final int umeng_common_download_notification=0x7f030004;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        public static final int action_settings=0x7f040003;
        public static final int app_name=0x7f040000;
        public static final int btn_cancle_enhance=0x7f040001;
        public static final int btn_enhance=0x7f040002;
        public static final int dyd_key=0x7f040004;
        public static final int custom_namespace=0x7f040005;
        public static final int network_not_available=0x7f040006;
        public static final int wifi_connected=0x7f040007;
        public static final int wifi_unconnected=0x7f040008;
        public static final int ssid=0x7f040009;
        public static final int bssid=0x7f04000a;
        public static final int mac=0x7f04000b;
        public static final int current_level=0x7f04000c;
        public static final int available_level=0x7f04000d;
        public static final int enhancing_warn=0x7f04000e;
        public static final int wifi_up_warn=0x7f04000f;
        public static final int wifi_down_warn=0x7f040010;
        public static final int about=0x7f040011;
        public static final int sina_weibo=0x7f040012;
        public static final int weixin=0x7f040013;
        public static final int version_name=0x7f040014;
        public static final int feedback=0x7f040015;
        public static final int enhanced=0x7f040016;
        public static final int unenhanced=0x7f040017;
        public static final int network_unavailiable=0x7f040018;
        public static final int click_to_settings=0x7f040019;
        public static final int spread_text=0x7f04001a;
        public static final int umeng_common_action_info_exist=0x7f04001b;
        public static final int umeng_common_info_interrupt=0x7f04001c;
        public static final int umeng_common_action_pause=0x7f04001d;
        public static final int umeng_common_action_continue=0x7f04001e;
        public static final int umeng_common_action_cancel=0x7f04001f;
        public static final int umeng_common_download_notification_prefix=0x7f040020;
        public static final int umeng_common_network_break_alert=0x7f040021;
        public static final int umeng_common_download_failed=0x7f040022;
        public static final int UMBreak_Network=0x7f040023;
        public static final int UMNewVersion=0x7f040025;
        public static final int UMUpdateTitle=0x7f040024;
        public static final int UMUpdateSize=0x7f040026;
        public static final int UMTargetSize=0x7f040027;
        public static final int UMGprsCondition=0x7f040028;
        public static final int UMUpdateNow=0x7f040029;
        public static final int UMNotNow=0x7f04002b;
        public static final int UMToast_IsUpdating=0x7f04002c;
        public static final int UMDialog_InstallAPK=0x7f04002d;
        public static final int UMAppUpdate=0x7f04002a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
        public static final int BaseText=0x7f050002;
        public static final int TopbarTitleText=0x7f050003;
        public static final int ContentLabelText=0x7f050004;
        public static final int CompatDialog=0x7f050005;
    }
    public static final class styleable {
        public static final int[] arcProgress={0x7f010000,0x7f010001,0x7f010002,0x7f010003,0x7f010004};
        public static final int arcProgress_progressDrawable=0;
        public static final int arcProgress_backgroundDrawable=1;
        public static final int arcProgress_progress=2;
        public static final int arcProgress_startAngle=3;
        public static final int arcProgress_endAngle=4;
        public static final int[] numProgress={0x7f010000,0x7f010001,0x7f010002};
        public static final int numProgress_progressDrawable=0;
        public static final int numProgress_backgroundDrawable=1;
        public static final int numProgress_progress=2;
    }
}
