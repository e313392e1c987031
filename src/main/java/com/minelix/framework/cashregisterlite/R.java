package com.minelix.framework.cashregisterlite;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f050000;
        public static final int ga_reportUncaughtExceptions=0x7f050001;
    }
    public static final class drawable {
        public static final int admin_drop_down_designer=0x7f020000;
        public static final int admin_item_designer=0x7f020001;
        public static final int admin_list_designer=0x7f020002;
        public static final int admin_report_designer=0x7f020003;
        public static final int arrow=0x7f020004;
        public static final int backgroundlist=0x7f020005;
        public static final int backgroundlist2=0x7f020006;
        public static final int blue_map_marker=0x7f020007;
        public static final int color_panel=0x7f020008;
        public static final int exclamation_mark=0x7f020009;
        public static final int flag_canada=0x7f02000a;
        public static final int flag_other=0x7f02000b;
        public static final int flag_us=0x7f02000c;
        public static final int ic_menu_barcode=0x7f02000d;
        public static final int ic_menu_bulk_scan=0x7f02000e;
        public static final int ic_menu_calculate=0x7f02000f;
        public static final int ic_menu_cards=0x7f020010;
        public static final int ic_menu_language=0x7f020011;
        public static final int ic_menu_preferences=0x7f020012;
        public static final int ic_menu_refresh=0x7f020013;
        public static final int ic_menu_text_size=0x7f020014;
        public static final int ic_menu_translations=0x7f020015;
        public static final int ic_padlock=0x7f020016;
        public static final int ic_payment=0x7f020017;
        public static final int icon=0x7f020018;
        public static final int icon_add=0x7f020019;
        public static final int icon_addscanner=0x7f02001a;
        public static final int icon_calendar=0x7f02001b;
        public static final int icon_charts=0x7f02001c;
        public static final int icon_checkbox=0x7f02001d;
        public static final int icon_checked=0x7f02001e;
        public static final int icon_delete=0x7f02001f;
        public static final int icon_down=0x7f020020;
        public static final int icon_drawing=0x7f020021;
        public static final int icon_google_map=0x7f020022;
        public static final int icon_image=0x7f020023;
        public static final int icon_list=0x7f020024;
        public static final int icon_list_hasforproduct=0x7f020025;
        public static final int icon_list_inventory=0x7f020026;
        public static final int icon_list_product=0x7f020027;
        public static final int icon_list_user=0x7f020028;
        public static final int icon_menu_add=0x7f020029;
        public static final int icon_menu_leave=0x7f02002a;
        public static final int icon_minus=0x7f02002b;
        public static final int icon_photo=0x7f02002c;
        public static final int icon_remove=0x7f02002d;
        public static final int icon_scanner=0x7f02002e;
        public static final int icon_scannerok=0x7f02002f;
        public static final int icon_unchecked=0x7f020030;
        public static final int icon_up=0x7f020031;
        public static final int indicator_autocrop=0x7f020032;
        public static final int my_border=0x7f020033;
        public static final int my_border_blue=0x7f020034;
        public static final int my_border_bluelight=0x7f020035;
        public static final int my_border_line=0x7f020036;
        public static final int tools_about=0x7f020037;
        public static final int tools_admin=0x7f020038;
        public static final int tools_comment=0x7f020039;
        public static final int tools_delete=0x7f02003a;
        public static final int tools_export=0x7f02003b;
        public static final int tools_help=0x7f02003c;
        public static final int tools_import=0x7f02003d;
        public static final int tools_rate=0x7f02003e;
        public static final int tools_restore=0x7f02003f;
        public static final int tools_save=0x7f020040;
        public static final int tools_settings=0x7f020041;
    }
    public static final class layout {
        public static final int black_white_gradient=0x7f030000;
        public static final int custom_button_down=0x7f030001;
    }
    public static final class string {
        public static final int app_ad_id=0x7f040004;
        public static final int app_api_key=0x7f040007;
        public static final int app_name=0x7f040001;
        public static final int app_name_laucher=0x7f040002;
        public static final int app_tbl_name=0x7f040003;
        public static final int app_version=0x7f040005;
        public static final int app_welcome_page=0x7f040006;
        public static final int ga_trackingId=0x7f040000;
    }
}
