package com.torletro.pdr.DRA131008_01;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        // Height of action bar
        public static final int actionbar_height            = 0x7f060000;
        // Horizontal padding of action bar
        public static final int actionbar_paddingHorizontal = 0x7f060001;
        // Vertical padding of action bar
        public static final int actionbar_paddingVertical   = 0x7f060002;
        // Text size
        public static final int actionbar_textSize          = 0x7f060003;

        public static final int navbar_buttonOffset                  = 0x7f060005;

        // Size of navigation bar
        public static final int navbar_height                = 0x7f060004;

        public static final int source_tipButton_margin      = 0x7f060009;

        public static final int source_tipText_textSize      = 0x7f060008;

        public static final int source_toolbar_buttonMargin  = 0x7f060007;

        public static final int source_toolbar_margin        = 0x7f060006;

        public static final int source_list_height           = 0x7f06000a;
        public static final int source_item_width_video      = 0x7f06000b;
        public static final int source_item_width_photo      = 0x7f06000c;
        public static final int source_item_height           = 0x7f06000d;

        public static final int preview_marginHorizontal     = 0x7f06000f;

        public static final int preview_marginTop            = 0x7f06000e;

        // Paddings for music info part
        public static final int preview_musicInfo_marginLeft   = 0x7f060011;
        public static final int preview_musicInfo_marginTop    = 0x7f060012;

        public static final int preview_musicLayout_marginHorizontal = 0x7f060010;

        // Size of music (caption) and name (title)
        public static final int preview_musicCaption_textSize = 0x7f060013;

        public static final int preview_musicTitle_textSize   = 0x7f060014;

        // Paddings for volume part
        public static final int preview_volume_marginTop      = 0x7f060015;
        public static final int preview_volume_marginHorizontal = 0x7f060016;

        // Height of progress part
        public static final int preview_seekbarLayout_height  = 0x7f060017;
        public static final int preview_seekbarLayout_marginTop = 0x7f060018;

        // Paddings for time part
        public static final int preview_time_marginLeft  = 0x7f060019;
        public static final int preview_time_textSize    = 0x7f06001a;

        // Height of SeekBar
        public static final int preview_seekbar_height   = 0x7f06001b;

        public static final int preview_fps_textSize  = 0x7f06001c;

        public static final int trim_info_width = 0x7f06001d;

        // Footer
        public static final int footer_padding = 0x7f06001e;

        // Footer button
        public static final int footer_button_textSize   = 0x7f06001f;

        public static final int footer_button_marginRight = 0x7f060020;

    }
    public static final class integer {
        public static final int mediapicker_cell_width_height              = 0x7f070000;        
        public static final int mediapicker_cell_height_extra              = 0x7f070001;
        
        public static final int themepicker_firstrow_padding_top           = 0x7f070002;        
        public static final int themepicker_row_padding_top                = 0x7f070003;
        
        public static final int themepicker_item_width                     = 0x7f070004;      
        public static final int themepicker_item_height                    = 0x7f070005;  
        public static final int themepicker_item_width_extra                     = 0x7f070006;      
        public static final int themepicker_item_height_extra                   = 0x7f070007;  
    }
    
    public static final class string {
        public static final int OK                                   = 0x7f040043;
        public static final int Cancel                               = 0x7f04001e;
        public static final int Reset                                = 0x7f040054;
        public static final int Done                                 = 0x7f04002c;
        public static final int Previous                             = 0x7f04004e;
        public static final int Next                                 = 0x7f040042;
        public static final int Select_all                           = 0x7f04005a;
        public static final int Deselect_all                         = 0x7f04002a;
        public static final int Remove                               = 0x7f040053;
        public static final int Menu                                 = 0x7f040039;
        // Source
        public static final int Select_one_or_more_items             = 0x7f04005d;
        public static final int Select_a_single_item                 = 0x7f040058;
        public static final int Unable_to_add_content                = 0x7f04006e;
        public static final int You_cannot_add_more_than_50_media_files_to_a_single_project_ = 0x7f040089;
        public static final int Error                                = 0x7f0400a7;
        
        public static final int MemoryField                          = 0x7f0400ac;
        public static final int Select_music_track                   = 0x7f04005c;
        public static final int Select_a_theme                       = 0x7f040059;
        public static final int Select_an_album                      = 0x7f04005b;
        public static final int Please_tap_Add_button_on_top_right_to_add_videos_or_photos_ = 0x7f04004a;
        public static final int Add_media_files                      = 0x7f040019;
        public static final int Please_add_media_files_to_create_video_ = 0x7f040047;

        
        public static final int Use_theme_soundtrack                 = 0x7f040084;

        //Style
        public static final int Choose_a_theme                       = 0x7f040021;
        


        //About
        public static final int about                                = 0x7f0400a9;
        public static final int about_message                        = 0x7f0400aa;

        
        //Production
        public static final int Create_video_error                   = 0x7f040025;
        public static final int Choose_music_track                   = 0x7f040022;
        public static final int Tap_New_button_on_top_right_to_create_new_project_ = 0x7f040069;
        
        //Preview
        public static final int Play_movie                           = 0x7f040046;
        public static final int Preview_video_error                  = 0x7f04004d;
        public static final int Unable_to_save_video                 = 0x7f040080;
        public static final int Unable_to_save_videos_longer_than_5_minutes_ = 0x7f040081;

        public static final int save                                 = 0x7f040091;


        public static final int Loading___  =         0x7f040035;
        
        //Project
        public static final int Save                                   = 0x7f040055;
        public static final int Cancel_video_creation          = 0x7f04001f;
        public static final int Video_creation_paused               = 0x7f040085;
        public static final int Creating_video  = 0x7f040026;
        public static final int License_agreement  = 0x7f040034;
        public static final int New_project                                   = 0x7f040041;
        public static final int Projects                                   = 0x7f040052;
        public static final int Delete                            = 0x7f040028;
        public static final int Delete_project                               =0x7f040029;
        
        public static final int Preview                                    = 0x7f04008f;
        public static final int Source                             = 0x7f04008d;        
        public static final int Style                                  = 0x7f04008e;        
        public static final int Production                                  = 0x7f040090; 
        
        public static final int Theme_Package_Required     = 0x7f040097;
        public static final int Theme_package_is_needed_when_PowerDirector_reproduces_videos = 0x7f040098;
        public static final int Downloading_theme_package            = 0x7f040096;      

        public static final int Unable_to_preview_video_because_no_title_name_is_input__Do_you_want_to_edit_video = 0x7f04007b;
        public static final int Unable_to_preview_video_because_no_theme_or_content_has_been_selected__Do_you_want_to_edit_video = 0x7f04007c;
        public static final int Unable_to_preview_video_because_there_is_a_problem_with_the_original_media_files_ = 0x7f04007d;
        public static final int Unable_to_preview_the_video_because_there_is_a_problem_with_your_storage_ = 0x7f040078;
        public static final int Unable_to_preview_the_video_because_there_is_a_problem_with_your_storage_card_ = 0x7f040079;
        public static final int Unable_to_preview_the_video_because_there_is_not_enough_free_memory_ = 0x7f04007a;
        
        public static final int Unable_to_launch_Movie_Editor_because_your_storage_card_is_not_available_ = 0x7f040076;
        public static final int Unable_to_open_project_because_your_storage_is_full_ = 0x7f040077;
        
        public static final int Unable_to_save_the_video_into_storage_card_because_SD_card_is_not_available__Please_insert_a_SD_card_and_try_again = 0x7f04007f;
        
        public static final int Unable_to_create_the_video_because_there_is_a_problem_with_your_storage_ = 0x7f04006f;
        public static final int Unable_to_create_the_video_because_there_is_a_problem_with_your_storage_card_ = 0x7f040070;
        public static final int Unable_to_create_the_video_because_there_is_not_enough_free_memory_ = 0x7f040071;
        public static final int Unable_to_create_the_video_because_your_storage_is_full__Please_delete_some_files_to_make_space_and_try_again_ = 0x7f040072;
        public static final int Unable_to_save_your_editing_because_your_storage_is_full__Please_delete_some_files_to_make_space_and_try_again_ = 0x7f040082;
        public static final int Unable_to_create_video_because_there_is_a_problem_with_the_original_media_files_ = 0x7f040073;
        public static final int Unable_to_edit_video_because_there_is_a_problem_with_your_storage = 0x7f040074;
        public static final int Unable_to_edit_video_because_there_is_a_problem_with_your_storage_card_ = 0x7f040075;
        public static final int Unable_to_save_the_video_because_your_storage_is_full_Please_delete_some_files_to_make_space_and_try_again = 0x7f04007e;
        
        public static final int Output_file  =     0x7f040044;
        
        public static final int Video_resolution = 0x7f040087;
        
        // Music
        public static final int Tracks                               = 0x7f04006c;        
        public static final int Soundtrack_too_long                  = 0x7f040063;
        public static final int Soundtracks_cannot_be_longer_than_10_minutes_ = 0x7f040064;

        public static final int Media_files_missing                  = 0x7f04003a;
        
        public static final int notification_download_complete = 0x7f040000;
        public static final int notification_download_failed = 0x7f040001;
        public static final int kilobytes_per_second = 0x7f040014;
        public static final int time_remaining = 0x7f040015;
        public static final int time_remaining_notification = 0x7f040016;
        
        public static final int Close                       = 0x7f040023;
        public static final int Movie_complete      = 0x7f04003b;
        public static final int Your_movie_is_done_and_has_been_saved_to_your_storage = 0x7f04008a;
        public static final int Movie_Storage = 0x7f04003d;

        public static final int proceed = 0x7f0400a4;
        public static final int Production_cancellation_title = 0x7f0400a5;
        public static final int Production_cancellation = 0x7f0400a6;
        public static final int Sorry_your_device_is_not_compatible_with =0x7f0400a8;
        
        public static final int current_time = 0x7f040093;
        public static final int duration = 0x7f040094;

        public static final int no_file_picker = 0x7f0400ae;
        
        public static final int video_file = 0x7f040092;
        public static final int broken_video_file = 0x7f04009e;

        public static final int Phone_storage                    = 0x7f040045;
        public static final int Storage                          = 0x7f040065;
        public static final int Storage_problem                  = 0x7f040068;
        public static final int Storage_full                     = 0x7f040067;
        public static final int Storage_card                     = 0x7f040066;
        public static final int SD_card_not_available            = 0x7f040056;
        
        
        public static final int Small                            = 0x7f04005f;
        public static final int Medium                           = 0x7f040037;
        public static final int High                             = 0x7f040031;
        public static final int Small_360p_640x360               = 0x7f040060;
        public static final int Medium_540p_960x540              = 0x7f040038;
        public static final int High_720p_1280x720               = 0x7f040032; 

        //Memory
        public static final int Low_memory                       = 0x7f040036;
        
        public static final int  Formal                        = 0x7f040030;
        public static final int  Birthday                      = 0x7f04001d;
        public static final int  Travel                        = 0x7f04006d;

        public static final int Accept = 0x7f040017;
        public static final int Add = 0x7f040018;
        public static final int Albums = 0x7f04001a;
        public static final int Artists = 0x7f04001b;
        public static final int Back_to_edit = 0x7f04001c;
        public static final int Cannot_preview = 0x7f040020;
        public static final int Completed = 0x7f040024;
        public static final int Decline = 0x7f040027;
        public static final int Do_you_want_to_delete_project = 0x7f04002b;
        public static final int Drag_items_to_rearrange_or_remove = 0x7f04002d;
        public static final int Edit_content = 0x7f04002e;
        public static final int Enter_a_title = 0x7f04002f;
        public static final int Insert = 0x7f040033;
        public static final int Movie_Editor = 0x7f04003c;
        public static final int Music = 0x7f04003e;
        public static final int My_Movie = 0x7f04003f;
        public static final int New = 0x7f040040;
        public static final int Please_choose_a_theme_to_create_a_video_ = 0x7f040048;
        public static final int Please_enter_a_title_to_create_a_video_ = 0x7f040049;
        public static final int PowerDirector_Mobile = 0x7f04004b;
        public static final int Preview_ = 0x7f04004c;
        public static final int Processing_video___ = 0x7f04004f;
        public static final int Producing_movie_to_a_file = 0x7f040050;
        public static final int Producing_time = 0x7f040051;
        public static final int Seeking___ = 0x7f040057;
        public static final int Set_soundtrack = 0x7f04005e;
        public static final int SlideShow = 0x7f0400ad;
        public static final int Some_files_unsupported = 0x7f040061;
        public static final int Some_media_files_are_missing__Would_you_like_to_continue_editing_this_project = 0x7f040062;
        public static final int Time_elapsed = 0x7f04006a;
        public static final int Time_remaining = 0x7f04006b;
        public static final int TravelMap = 0x7f0400ab;
        public static final int Trim = 0x7f04008c;
        public static final int Unable_to_preview_video = 0x7f04008b;
        public static final int Unknown_title = 0x7f040083;
        public static final int Unpacking_theme_package = 0x7f040095;
        public static final int Video_duration = 0x7f040086;
        public static final int Would_you_like_to_cancel_creation_of_the_video_that_is_in_progress = 0x7f040088;
        public static final int broken_image_file = 0x7f0400a1;
        public static final int image_too_big = 0x7f0400a0;
        public static final int state_completed = 0x7f040007;
        public static final int state_connecting = 0x7f040005;
        public static final int state_downloading = 0x7f040006;
        public static final int state_failed = 0x7f040013;
        public static final int state_failed_cancelled = 0x7f040012;
        public static final int state_failed_fetching_url = 0x7f040010;
        public static final int state_failed_sdcard_full = 0x7f040011;
        public static final int state_failed_unlicensed = 0x7f04000f;
        public static final int state_fetching_url = 0x7f040004;
        public static final int state_idle = 0x7f040003;
        public static final int state_paused_by_request = 0x7f04000a;
        public static final int state_paused_network_setup_failure = 0x7f040009;
        public static final int state_paused_network_unavailable = 0x7f040008;
        public static final int state_paused_roaming = 0x7f04000d;
        public static final int state_paused_sdcard_unavailable = 0x7f04000e;
        public static final int state_paused_wifi_disabled = 0x7f04000c;
        public static final int state_paused_wifi_unavailable = 0x7f04000b;
        public static final int state_unknown = 0x7f040002;
        public static final int unsupported_background_music_format = 0x7f0400af;
        public static final int unsupported_source_image_format = 0x7f04009f;
        public static final int unsupported_source_title = 0x7f040099;
        public static final int unsupported_source_video_format = 0x7f04009a;
        public static final int video_length_exceeded = 0x7f0400a3;
        public static final int video_length_exceeded_title = 0x7f0400a2;
        public static final int video_too_big = 0x7f04009b;
        public static final int video_too_long = 0x7f04009d;
        public static final int video_too_short = 0x7f04009c;
    }

    public static final class layout {
        public static final int main                            = 0x7f030003;
        public static final int project_picker                  = 0x7f030006;
        
        public static final int navigation_bar = 0x7f030004;
        
        public static final int view_source = 0x7f03000b;
        public static final int source_item = 0x7f030007;
        public static final int footer = 0x7f030002;
        public static final int actionbar = 0x7f030000;
        
        public static final int view_style = 0x7f03000c;

        public static final int view_preview = 0x7f03000a;
        
        // Video Trimmer
        public static final int videotrim = 0x7f030009;

        public static final int notification=0x7f030005; 

        public static final int apk_expansion_download = 0x7f030001;
        public static final int status_bar_ongoing_event_progress_bar = 0x7f030008;
    }

    public static final class menu {
        public static final int media_picker_action_bar             = 0x7f080000;
        public static final int media_picker_remove_action_bar      = 0x7f080001;
        public static final int preview_page_action_bar             = 0x7f080002;
        public static final int project_picker_action_bar           = 0x7f080003;
        public static final int theme_picker_action_bar             = 0x7f080004;
    }

    public static final class drawable {
        public static final int icon_btn_music_dark         = 0x7f020025;
        public static final int icon_btn_video_sound_dark   = 0x7f020026;
        
        public static final int seek_thumb_normal           = 0x7f02005f;
        public static final int seek_thumb_pressed          = 0x7f020060;
        
        public static final int bg_main = 0x7f020002;
        public static final int bg_title = 0x7f020003;
        public static final int add = 0x7f020000;
    	public static final int border_white = 0x7f020004;
        public static final int btn_cancel = 0x7f020006;
        public static final int btn_done = 0x7f020008;
        public static final int btn_navi_preview = 0x7f02000a;
        public static final int btn_navi_production = 0x7f02000b;
        public static final int btn_navi_source = 0x7f02000c;
        public static final int btn_navi_style = 0x7f02000d;
        public static final int btn_pause = 0x7f02000e;
        public static final int btn_play = 0x7f020012;
        public static final int btn_add = 0x7f020005;
        public static final int btn_delete = 0x7f020007;        
        public static final int btn_mute = 0x7f020009;
        public static final int btn_type = 0x7f02001b;  
        public static final int btn_type_h = 0x7f02001d;  
        public static final int btn_type_n = 0x7f02001e;  
        public static final int btn_type_p = 0x7f02001f;  
        public static final int btn_type_g = 0x7f02001c;
        public static final int btn_trim = 0x7f020016;
        public static final int btn_pause_p = 0x7f020011;
        public static final int btn_pause_n = 0x7f020010;
        public static final int btn_pause_h = 0x7f02000f;
        public static final int btn_play_p = 0x7f020015;
        public static final int btn_play_n = 0x7f020014;
        public static final int btn_play_h = 0x7f020013;
        public static final int arrow = 0x7f020001;
        public static final int btn_unmute = 0x7f020020; 
        
        public static final int img_btn_add_p = 0x7f02002a; 
        public static final int img_btn_add_n = 0x7f020029; 
        public static final int img_btn_add_h = 0x7f020028;         
        
        public static final int img_btn_delete_p = 0x7f02002d; 
        public static final int img_btn_delete_n = 0x7f02002c; 
        public static final int img_btn_delete_h = 0x7f02002b;

        public static final int img_btn_mute_p = 0x7f020030; 
        public static final int img_btn_mute_n = 0x7f02002f; 
        public static final int img_btn_mute_h = 0x7f02002e;         

        public static final int img_btn_trim_p = 0x7f020033; 
        public static final int img_btn_trim_n = 0x7f020032; 
        public static final int img_btn_trim_h = 0x7f020031;             
        
        public static final int btn_trim_left_p = 0x7f020018;
        public static final int btn_trim_left_n = 0x7f020017;
        public static final int btn_trim_right_p = 0x7f02001a;
        public static final int btn_trim_right_n = 0x7f020019;
        
        public static final int text_btn_type = 0x7f020062;
        public static final int text_navigation_bar_btn = 0x7f020063;

        public static final int cltheme_background = 0x7f020021;
        public static final int img_shadow = 0x7f020037;
        public static final int logo = 0x7f020039;

        // Menu
        public static final int project_picker_new =      0x7f02005d;
        public static final int project_picker_preview =  0x7f02005e;
        public static final int project_picker_delete =   0x7f02005c;
        public static final int navi_l =                  0x7f020041;
        public static final int navi_r =                  0x7f020048;
        public static final int navi_source_p =           0x7f02004b;
        public static final int navi_source_n =           0x7f02004a;
        public static final int navi_source_h =           0x7f020049;
        public static final int navi_style_p =            0x7f02004e;
        public static final int navi_style_n =            0x7f02004d;
        public static final int navi_style_h =            0x7f02004c; 
        public static final int navi_production_p =       0x7f020047;
        public static final int navi_production_n =       0x7f020046;
        public static final int navi_production_h =       0x7f020045;
        public static final int navi_preview_p =          0x7f020044;
        public static final int navi_preview_n =          0x7f020043;
        public static final int navi_preview_h =          0x7f020042;
        
        public static final int navigation_bar_btn =      0x7f02004f;
        public static final int style_n =                  0x7f020061;
        public static final int movie_frame_bg =          0x7f02003b;
        public static final int movie_frame_bg_selected = 0x7f02003c;   
        
        // Video Control
        public static final int movie_bg_progress    =    0x7f02003a;
        public static final int movie_slider_level_7lines=0x7f020040;
        public static final int movie_progress =          0x7f02003e;
        public static final int movie_progress_button =   0x7f02003f;        
        
        //Theme    
        public static final int theme_btn_border = 0x7f020064;  
        public static final int theme_btn_borderfocused = 0x7f020065;   

        public static final int thumbnail_photo = 0x7f020066;  
        public static final int thumbnail_video = 0x7f020067;
        public static final int indicator = 0x7f020038;  
        public static final int movie_icon_big_music =0x7f02003d;

        public static final int ico_pause = 0x7f020022;
        public static final int ico_play = 0x7f020023;
        public static final int icon = 0x7f020024;
        public static final int icon_default_warning = 0x7f020027;
        public static final int img_btn_vol_h = 0x7f020034;
        public static final int img_btn_vol_n = 0x7f020035;
        public static final int img_btn_vol_p = 0x7f020036;
        public static final int notify_panel_notification_icon_bg = 0x7f020050;
        public static final int preview_btn_music = 0x7f020051;
        public static final int preview_btn_music_check = 0x7f020052;
        public static final int preview_btn_music_check_n = 0x7f020053;
        public static final int preview_btn_music_check_p = 0x7f020054;
        public static final int preview_btn_music_n = 0x7f020055;
        public static final int preview_btn_music_p = 0x7f020056;
        public static final int preview_btn_save = 0x7f020057;
        public static final int preview_img_bg = 0x7f020058;
        public static final int preview_img_sound_balance_bar_background = 0x7f020059;
        public static final int preview_img_sound_balance_bar_indicator = 0x7f02005a;
        public static final int preview_sound_balance_bar_icon = 0x7f02005b;
	}

    public static final class id {
        public static final int action_bar = 0x7f090000;
        public static final int app_title = 0x7f090001;
        public static final int logo = 0x7f090002;
        public static final int footer_wrap = 0x7f090003;
        public static final int footer_btn_prev = 0x7f090005;      
        public static final int footer_btn_next = 0x7f090004;
   
        //main activity
        public static final int navigation_bar_wrap = 0x7f09000d;
        public static final int navigation_bar = 0x7f09000e;
        public static final int step_source = 0x7f09000f;
        public static final int step_style = 0x7f090010;
        public static final int step_preview = 0x7f090011;
        public static final int step_production = 0x7f090012;   
        public static final int ongoing_notification = 0x7f090013;

		//footbar
        public static final int foot_bar_wrap = 0x7f09002c;
        public static final int buttonSelectProject = 0x7f090006;
        public static final int buttonSelectVideo = 0x7f090007;
        public static final int buttonSelectVideo2 = 0x7f090008;
        public static final int buttonSelectVideo3 = 0x7f090009;
        public static final int buttonSelectVideo4 = 0x7f09000a;
        public static final int buttonPreviewStart = 0x7f09000b;
        public static final int buttonThemePickerStart = 0x7f09000c;
        
        // Notification
        public static final int wrap = 0x7f090018;
        public static final int notification_icon = 0x7f090014;
        public static final int notification_progress_text = 0x7f090015;
        public static final int notification_text = 0x7f090016;
        public static final int notification_progress_bar = 0x7f090017;
        
        public static final int selection_marker = 0x7f09001a;
        public static final int highlight_marker = 0x7f09001b;
        public static final int text_number = 0x7f09001c;
        public static final int notificationLayout = 0x7f09001d;
        public static final int appIcon = 0x7f09001e;
        public static final int title = 0x7f090020;
        public static final int progress_text = 0x7f09001f;
        public static final int time_remaining = 0x7f090021;
        public static final int progress_bar_frame = 0x7f090022;
        public static final int progress_bar = 0x7f090023;
        public static final int description = 0x7f090024;
        
        public static final int textFileName = 0x7f090027;
        public static final int textTitleFileName = 0x7f090026;
        public static final int textTitleTimeDuration = 0x7f09002a;
        public static final int textTitleTimeCurrent = 0x7f090028;
        public static final int textTimeDuration = 0x7f09002b;
        public static final int textTimeCurrent = 0x7f090029;
        public static final int trim_info_panel = 0x7f090025;
        public static final int buttonDone = 0x7f09002d;
        public static final int buttonMuteToggle = 0x7f090030;
        public static final int buttonMute = 0x7f090032;
        public static final int buttonUnmute = 0x7f090031;
        public static final int buttonPlayPause = 0x7f090033;
        public static final int buttonPlay = 0x7f090034;
        public static final int buttonPause = 0x7f090035;
        public static final int seekbar = 0x7f090037;
        public static final int textViewTimeLeft = 0x7f090036;
        public static final int textViewTimeRight = 0x7f090038;
    
		//Preview
        public static final int videoView = 0x7f090039;
        public static final int view_preview = 0x7f09003a;
        public static final int glsurface_wrap = 0x7f09003b;

        //music setting view
        public static final int btn_music = 0x7f09003c;
        public static final int text_music = 0x7f09003d;
        public static final int text_music_track = 0x7f09003e;
        public static final int btn_volume_seekbar = 0x7f09003f;
        public static final int seek_bar_wrap = 0x7f090040;
        public static final int btn_play_pause = 0x7f090041;
        public static final int text_currtime = 0x7f090042;
        public static final int text_fulltime = 0x7f090044;
        public static final int button_seekbar = 0x7f090043;
        public static final int text_fps = 0x7f090045;
        public static final int btn_next = 0x7f090046;
        public static final int btn_prev = 0x7f090047;
    
        public static final int view_source = 0x7f090048;
        public static final int content_wrap = 0x7f09004d;
        public static final int sources = 0x7f09004e;
        public static final int no_content_view = 0x7f09004f;
        public static final int no_content_text = 0x7f090050;
        public static final int no_content_add = 0x7f090051;
    
        public static final int btn_reset = 0x7f090052;
        public static final int btn_delete = 0x7f09004b;
        public static final int btn_trim = 0x7f09004c;
        public static final int btn_add = 0x7f09004a;
    
        public static final int view_style = 0x7f090053;
    
        public static final int add = 0x7f090055;
        public static final int remove = 0x7f090056;
        public static final int preview = 0x7f090054;
        public static final int cancel = 0x7f090057;
        public static final int save = 0x7f090058;
        public static final int storage = 0x7f090059;
        public static final int delete_project = 0x7f09005a;
        public static final int new_project = 0x7f09005b;
        public static final int cancel_theme = 0x7f09005c;
        public static final int done = 0x7f09005d;

        public static final int buttonCancel = 0x7f09002e;
        public static final int control_bar = 0x7f09002f;
        public static final int function_bar_wrap = 0x7f090049;
        public static final int thumbnail = 0x7f090019;
    }
    
    public static final class style {
        public static final int ButtonBackground             = 0x7f050003;
        
        public static final int NotificationTextShadow       = 0x7f050001;
        public static final int NotificationText             = 0x7f050000;
        public static final int NotificationTextSecondary    = 0x7f050004;
        public static final int NotificationTitle            = 0x7f050002;
    
        public static final int TrimInfoTitle                = 0x7f050005;
        public static final int TrimInfo                     = 0x7f050006;
        public static final int FooterButton                 = 0x7f050007;
        public static final int FooterButton1                = 0x7f050008;
        public static final int FooterButton2                = 0x7f050009;
        public static final int ToolbarButton                = 0x7f05000a;
    }
}
