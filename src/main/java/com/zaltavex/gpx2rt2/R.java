package com.zaltavex.gpx2rt2;

/** Автоматически генерируемый класс. Не модифицировать!
 */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int btn_donate=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f090000;
        public static final int action_about=0x7f09000f;
        public static final int action_help=0x7f09000d;
        public static final int action_settings=0x7f09000e;
        public static final int buttonDonate=0x7f090004;
        public static final int buttonSelectFile=0x7f090006;
        public static final int buttonSelectFolder=0x7f090008;
        public static final int buttonStartConversion=0x7f09000a;
        public static final int scrollView1=0x7f09000b;
        public static final int scrollViewAbout=0x7f090001;
        public static final int textEmail=0x7f090002;
        public static final int textURL=0x7f090003;
        public static final int tvInputFileName=0x7f090007;
        public static final int tvLog=0x7f09000c;
        public static final int tvOutputFolder=0x7f090009;
        public static final int spinnerFileType=0x7f090005;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_main=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_about=0x7f060002;
        public static final int action_help=0x7f060033;
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int backward_route_file_ok=0x7f060028;
        public static final int conv_start=0x7f06001a;
        public static final int donate_str=0x7f06002f;
        public static final int donate_txt=0x7f06002e;
        public static final int done_error=0x7f06002c;
        public static final int done_ok=0x7f06002b;
        public static final int file_name=0x7f060019;
        public static final int file_type=0x7f060018;
        public static final int forward_route_file_ok=0x7f060022;
        public static final int help_file_name=0x7f060034;
        public static final int incorrect_file_format=0x7f06002a;
        public static final int input_file=0x7f060005;
        public static final int input_file_format_error=0x7f060027;
        public static final int input_file_open_error=0x7f06001c;
        public static final int input_file_read_error=0x7f06001e;
        public static final int input_file_seek_error=0x7f060026;
        public static final int input_type=0x7f060004;
        public static final int mail_url=0x7f060032;
        public static final int max_degrees_summary=0x7f060013;
        public static final int max_degrees_title=0x7f060014;
        public static final int max_meters_summary=0x7f06000f;
        public static final int max_meters_title=0x7f060010;
        public static final int max_ort_meters_summary=0x7f060011;
        public static final int max_ort_meters_title=0x7f060012;
        public static final int min_meters_summary=0x7f06000d;
        public static final int min_meters_title=0x7f06000e;
        public static final int nmea_any_ext=0x7f06000b;
        public static final int nmea_any_ext_title=0x7f06000c;
        public static final int output_dir_open_error=0x7f06001b;
        public static final int output_file_open_error=0x7f06001f;
        public static final int output_file_rename_error=0x7f060021;
        public static final int output_file_write_error=0x7f060020;
        public static final int output_folder=0x7f060008;
        public static final int points_are_saved=0x7f060023;
        public static final int program_name_ver=0x7f06002d;
        public static final int program_url=0x7f060030;
        public static final int select_dir1=0x7f060017;
        public static final int select_file=0x7f060006;
        public static final int select_file1=0x7f060016;
        public static final int select_file_hint=0x7f060007;
        public static final int select_folder=0x7f060009;
        public static final int select_folder_hint=0x7f06000a;
        public static final int set_preferences=0x7f060003;
        public static final int site_url=0x7f060031;
        public static final int start_conversion=0x7f060015;
        public static final int starting_making_backward=0x7f060025;
        public static final int starting_making_forward=0x7f060024;
        public static final int temp_file_delete_error=0x7f060029;
        public static final int too_short_input_file=0x7f06001d;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class xml {
        public static final int pref=0x7f040000;
    }
}
