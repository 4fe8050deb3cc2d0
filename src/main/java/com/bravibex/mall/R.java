package com.bravibex.mall;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int splash_fade_out=0x7f040000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int contents_text=0x7f060000;
        public static final int encode_view=0x7f060001;
        public static final int help_button_view=0x7f060002;
        public static final int help_view=0x7f060003;
        public static final int possible_result_points=0x7f060004;
        public static final int result_image_border=0x7f060005;
        public static final int result_minor_text=0x7f060006;
        public static final int result_points=0x7f060007;
        public static final int result_text=0x7f060008;
        public static final int result_view=0x7f060009;
        public static final int sbc_header_text=0x7f06000a;
        public static final int sbc_header_view=0x7f06000b;
        public static final int sbc_layout_view=0x7f06000d;
        public static final int sbc_list_item=0x7f06000c;
        public static final int sbc_page_number_text=0x7f06000e;
        public static final int sbc_snippet_text=0x7f06000f;
        public static final int share_text=0x7f060010;
        public static final int share_view=0x7f060011;
        public static final int status_text=0x7f060013;
        public static final int status_view=0x7f060012;
        public static final int transparent=0x7f060014;
        public static final int viewfinder_frame=0x7f060015;
        public static final int viewfinder_laser=0x7f060016;
        public static final int viewfinder_mask=0x7f060017;
        public static final int white=0x7f060018;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int dialoghead=0x7f020000;
        public static final int loading=0x7f020001;
        public static final int logo=0x7f020002;
        public static final int mm_title_back_btn=0x7f020003;
        public static final int mm_title_back_focused=0x7f020004;
        public static final int mm_title_back_normal=0x7f020005;
        public static final int mm_title_back_pressed=0x7f020006;
        public static final int mmtitle_bg_alpha=0x7f020007;
        public static final int right=0x7f020008;
        public static final int wrong=0x7f020009;
    }
    public static final class id {
        public static final int action_settings=0x7f08001c;
        public static final int albums=0x7f080015;
        public static final int auto_focus=0x7f080000;
        public static final int button_back=0x7f080011;
        public static final int camera=0x7f080016;
        public static final int decode=0x7f080001;
        public static final int decode_failed=0x7f080002;
        public static final int decode_succeeded=0x7f080003;
        public static final int encode_failed=0x7f080004;
        public static final int encode_succeeded=0x7f080005;
        public static final int include1=0x7f08000e;
        public static final int launch_product_query=0x7f080006;
        public static final int message=0x7f080014;
        public static final int nd_filename=0x7f080019;
        public static final int nd_img=0x7f080017;
        public static final int nd_progress=0x7f08001a;
        public static final int nd_rate=0x7f080018;
        public static final int preview_view=0x7f08000c;
        public static final int quit=0x7f080007;
        public static final int restart_preview=0x7f080008;
        public static final int return_scan_result=0x7f080009;
        public static final int search_book_contents_failed=0x7f08000a;
        public static final int search_book_contents_succeeded=0x7f08000b;
        public static final int splash=0x7f080010;
        public static final int textview_title=0x7f080012;
        public static final int title=0x7f080013;
        public static final int txtResult=0x7f08001b;
        public static final int viewfinder_view=0x7f08000d;
        public static final int webView=0x7f08000f;
    }
    public static final class layout {
        public static final int activity_capture=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int activity_title=0x7f030002;
        public static final int dialoghead=0x7f030003;
        public static final int dialoghead_photo_picker=0x7f030004;
        public static final int download_notification_layout=0x7f030005;
        public static final int main=0x7f030006;
    }
    public static final class menu {
        public static final int main=0x7f0b0000;
    }
    public static final class raw {
        public static final int beep=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
        public static final int hello_world=0x7f090001;
        public static final int menu_settings=0x7f090002;
        public static final int scan_text=0x7f090003;
        public static final int update_url=0x7f090004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
    }
}
