package com.belvavo.sing;

public final class R {
    public static final class attr {
        public static final int testing=0x7f010000;
        public static final int adType=0x7f010004;
        public static final int keywords=0x7f010001;
        public static final int backgroundTransparent=0x7f010007;
        public static final int textColor=0x7f010006;
        public static final int isGoneWithoutAd=0x7f010003;
        public static final int backgroundColor=0x7f010005;
        public static final int refreshInterval=0x7f010002;
    }
    public static final class color {
        public static final int dlg_second=0x7f060004;
        public static final int ex_text_main=0x7f060005;
        public static final int ex_text_second=0x7f060006;
        public static final int help_text=0x7f060002;
        public static final int sub_menu_fg=0x7f060000;
        public static final int main_menu_fg=0x7f060003;
        public static final int sub_menu_bg=0x7f060001;
    }
    public static final class drawable {
        public static final int btn_speak=0x7f02000c;
        public static final int bar_bg=0x7f020000;
        public static final int main_menu_mid=0x7f020022;
        public static final int btn1_normal=0x7f020002;
        public static final int help_content_bg=0x7f020015;
        public static final int main_menu_export=0x7f02001f;
        public static final int main_menu_wav=0x7f020027;
        public static final int ex_wav=0x7f020013;
        public static final int btn_play_bg=0x7f02000a;
        public static final int icon=0x7f020016;
        public static final int main_menu_about=0x7f02001d;
        public static final int main_btn_focus=0x7f020018;
        public static final int btn2_normal=0x7f020004;
        public static final int main_menu_jpg=0x7f020021;
        public static final int btn_pause_pressed=0x7f020008;
        public static final int btn_speak_normal=0x7f02000d;
        public static final int ex_xys=0x7f020014;
        public static final int btn_focus=0x7f020006;
        public static final int main_flag=0x7f02001c;
        public static final int melody_prev=0x7f02002e;
        public static final int popup_bg=0x7f020034;
        public static final int read1_pause=0x7f020035;
        public static final int btn_pause=0x7f020007;
        public static final int btn_background=0x7f020005;
        public static final int btn_press=0x7f02000b;
        public static final int btn1=0x7f020001;
        public static final int main_btn_play=0x7f02001a;
        public static final int ex_folder=0x7f020010;
        public static final int logo=0x7f020017;
        public static final int ex_jpg=0x7f020011;
        public static final int melody_menu_poet=0x7f02002b;
        public static final int main_menu_setting=0x7f020026;
        public static final int main_menu_help=0x7f020020;
        public static final int btn_play=0x7f020009;
        public static final int main_menu_open=0x7f020024;
        public static final int mic=0x7f020030;
        public static final int piano_white=0x7f020033;
        public static final int btn2=0x7f020003;
        public static final int main_menu_new=0x7f020023;
        public static final int melody_backspace=0x7f020028;
        public static final int melody_menu_record=0x7f02002c;
        public static final int melody_menu_clear=0x7f020029;
        public static final int main_menu_edit=0x7f02001e;
        public static final int main_menu_save=0x7f020025;
        public static final int btn_stop=0x7f02000f;
        public static final int melody_next=0x7f02002d;
        public static final int btn_speak_pressed=0x7f02000e;
        public static final int piano_black=0x7f020031;
        public static final int piano_seek=0x7f020032;
        public static final int melody_space=0x7f02002f;
        public static final int main_btn_press=0x7f02001b;
        public static final int ex_midi=0x7f020012;
        public static final int main_btn_normal=0x7f020019;
        public static final int melody_menu_edit=0x7f02002a;
    }
    public static final class id {
        public static final int desc=0x7f080030;
        public static final int search_desc=0x7f080003;
        public static final int play_speak=0x7f080014;
        public static final int edit_name=0x7f08002f;
        public static final int chart_next=0x7f08001f;
        public static final int seekbar=0x7f08002c;
        public static final int connect_button=0x7f080000;
        public static final int piano_backspace=0x7f080020;
        public static final int img=0x7f080001;
        public static final int automatic_mode=0x7f08002b;
        public static final int main_poet=0x7f080008;
        public static final int play_midi=0x7f080016;
        public static final int edit_length=0x7f080028;
        public static final int chart_prev=0x7f08001c;
        public static final int adView=0x7f08001b;
        public static final int play_show=0x7f080011;
        public static final int stop_speak=0x7f080015;
        public static final int main_setting=0x7f080019;
        public static final int title=0x7f08000b;
        public static final int main_edit=0x7f08001a;
        public static final int play_stop=0x7f080012;
        public static final int record_btn_finish=0x7f08002e;
        public static final int drawview=0x7f08000c;
        public static final int main_composer=0x7f080007;
        public static final int info=0x7f08000d;
        public static final int main_beat1=0x7f080009;
        public static final int piano_insert=0x7f08001e;
        public static final int txt_content=0x7f080010;
        public static final int piano_chart=0x7f08001d;
        public static final int edit_pitch=0x7f080027;
        public static final int txt_title=0x7f08000f;
        public static final int record_btn=0x7f08002d;
        public static final int search_date=0x7f080005;
        public static final int search_size=0x7f080004;
        public static final int edit_word=0x7f080029;
        public static final int stop_midi=0x7f080017;
        public static final int full_chart=0x7f080013;
        public static final int edit_prev=0x7f080026;
        public static final int piano_next=0x7f080025;
        public static final int edit_next=0x7f08002a;
        public static final int piano_space=0x7f080021;
        public static final int search_title=0x7f080002;
        public static final int piano_prev=0x7f080023;
        public static final int main_beat2=0x7f08000a;
        public static final int txt_layout=0x7f08000e;
        public static final int main_title=0x7f080006;
        public static final int piano_seek=0x7f080024;
        public static final int main_record=0x7f080018;
        public static final int piano_view=0x7f080022;
    }
    public static final class layout {
        public static final int rename_dlg=0x7f03000e;
        public static final int edit_dlg=0x7f030002;
        public static final int record=0x7f03000c;
        public static final int main=0x7f030005;
        public static final int explorer_item=0x7f030003;
        public static final int melody=0x7f030007;
        public static final int save_dlg=0x7f03000f;
        public static final int help=0x7f030004;
        public static final int record_dlg=0x7f03000d;
        public static final int about_dlg=0x7f030000;
        public static final int attribute_dlg=0x7f030001;
        public static final int main_wooboo=0x7f030006;
        public static final int melody_wooboo=0x7f030008;
        public static final int poet_dlg=0x7f030009;
        public static final int preference_dialog_pitch=0x7f03000a;
        public static final int preference_dialog_rate=0x7f03000b;
    }
    public static final class raw {
        public static final int zip=0x7f050004;
        public static final int data=0x7f050000;
        public static final int readme=0x7f050002;
        public static final int pack=0x7f050001;
        public static final int unpack=0x7f050003;
    }
    public static final class string {
        public static final int main_open=0x7f07001d;
        public static final int edit_dlg_composer=0x7f070008;
        public static final int progress_save=0x7f070034;
        public static final int main_dlg_filename=0x7f070029;
        public static final int ex_rename_failed=0x7f07003d;
        public static final int record_desc=0x7f070040;
        public static final int record_dlg_speak=0x7f070042;
        public static final int poet_dlg_level_high=0x7f070017;
        public static final int set_female=0x7f07005a;
        public static final int record_dlg_finish=0x7f070041;
        public static final int edit_dlg_poet=0x7f070009;
        public static final int edit_dlg_title=0x7f070007;
        public static final int main_new=0x7f07001f;
        public static final int poet_dlg_pitch=0x7f07000d;
        public static final int set_self_rate_desc=0x7f070051;
        public static final int set_low=0x7f070055;
        public static final int main_play_speak=0x7f070025;
        public static final int main_export_jpg=0x7f070024;
        public static final int app_name=0x7f070000;
        public static final int about_version=0x7f07002e;
        public static final int poet_dlg_note_4=0x7f070013;
        public static final int set_very_high=0x7f070058;
        public static final int progress_content=0x7f070032;
        public static final int new_or_not=0x7f070045;
        public static final int set_very_low=0x7f070054;
        public static final int about_support=0x7f07002f;
        public static final int set_high=0x7f070057;
        public static final int poet_dlg_level_low=0x7f070019;
        public static final int edit_dlg_beat_2=0x7f07000b;
        public static final int main_jpg_failed=0x7f07002c;
        public static final int set_male=0x7f070059;
        public static final int main_edit=0x7f070020;
        public static final int search_modify=0x7f070036;
        public static final int search_size=0x7f070035;
        public static final int main_export_wav=0x7f070022;
        public static final int main_play_stop=0x7f070027;
        public static final int edit_dlg_beat_1=0x7f07000a;
        public static final int ex_delete_success=0x7f07003e;
        public static final int set_sing=0x7f070053;
        public static final int menu_setting=0x7f070046;
        public static final int clear_or_not=0x7f070043;
        public static final int menu_help=0x7f07001b;
        public static final int set_self=0x7f07004b;
        public static final int ex_rename=0x7f070038;
        public static final int main_dlg_read_from_dir=0x7f070028;
        public static final int poet_dlg_note_1=0x7f070016;
        public static final int set_normal=0x7f070056;
        public static final int main_help=0x7f07001a;
        public static final int poet_dlg_note_16=0x7f070011;
        public static final int cover_or_not=0x7f070044;
        public static final int main_save_failed=0x7f07002b;
        public static final int poet_dlg_note_32=0x7f070010;
        public static final int edit_dlg_beat_error=0x7f07000c;
        public static final int main_without_sdcard=0x7f07002a;
        public static final int poet_dlg_word=0x7f07000f;
        public static final int progress_title=0x7f070031;
        public static final int about_copyright=0x7f07002d;
        public static final int melody_record=0x7f070004;
        public static final int main_export_mid=0x7f070023;
        public static final int set_auto_pitch=0x7f07005b;
        public static final int melody_edit=0x7f070002;
        public static final int main_export=0x7f070021;
        public static final int set_self_title=0x7f07004c;
        public static final int about_line=0x7f070030;
        public static final int set_pitch=0x7f07005c;
        public static final int ex_delete_failed=0x7f07003f;
        public static final int ex_rename_exists=0x7f07003b;
        public static final int main_about=0x7f07001c;
        public static final int progress_install=0x7f070033;
        public static final int main_save=0x7f07001e;
        public static final int ex_delete_or_not=0x7f07003a;
        public static final int poet_dlg_note_4_a=0x7f070014;
        public static final int melody_editmode=0x7f070005;
        public static final int ex_delete=0x7f070037;
        public static final int set_self_desc=0x7f07004d;
        public static final int set_self_who=0x7f07004e;
        public static final int set_pitch_desc=0x7f07005d;
        public static final int set_self_rate=0x7f070050;
        public static final int melody_insertmode=0x7f070006;
        public static final int ex_name=0x7f070039;
        public static final int setting_without_system_tts=0x7f070052;
        public static final int melody_poet=0x7f070001;
        public static final int poet_dlg_level_mid=0x7f070018;
        public static final int melody_clear=0x7f070003;
        public static final int set_system_desc=0x7f070049;
        public static final int poet_dlg_note_8=0x7f070012;
        public static final int set_system=0x7f070047;
        public static final int poet_dlg_length=0x7f07000e;
        public static final int set_system_setting=0x7f07004a;
        public static final int poet_dlg_note_2=0x7f070015;
        public static final int set_self_who_desc=0x7f07004f;
        public static final int set_system_title=0x7f070048;
        public static final int ex_rename_success=0x7f07003c;
        public static final int main_play_play=0x7f070026;
    }
    public static final class styleable {
        public static final int com_wooboo_adlib_android_WoobooAdView[] = {
            0x7f010004
        };
        public static final int com_admob_android_ads_AdView[] = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        public static final int com_admob_android_ads_AdView_testing=0;
        public static final int com_admob_android_ads_AdView_isGoneWithoutAd=3;
        public static final int com_admob_android_ads_AdView_refreshInterval=2;
        public static final int com_admob_android_ads_AdView_keywords=1;
        public static final int com_wooboo_adlib_android_WoobooAdView_adType=0;
        public static final int net_youmi_android_AdView[] = {
            0x7f010005, 0x7f010006, 0x7f010007
        };
        public static final int net_youmi_android_AdView_backgroundTransparent=2;
        public static final int net_youmi_android_AdView_textColor=1;
        public static final int net_youmi_android_AdView_backgroundColor=0;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
