package com.lorsafen.words;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int splash_background = 2131100608;
    }
    public static final class drawable {
        private drawable() {}

        public static int launch_screen = 2131230980;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231117;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231118;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231119;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231120;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231121;
        public static int rn_edit_text_material = 2131231139;
        public static int splash_screen = 2131231141;
        public static int src_assets_icons_abc_bg_2x = 2131231142;
        public static int src_assets_icons_abc_bg_decor_2x = 2131231143;
        public static int src_assets_icons_after_class_test_icon_2x = 2131231144;
        public static int src_assets_icons_ai_reading_2x = 2131231145;
        public static int src_assets_icons_aireading_read_0 = 2131231146;
        public static int src_assets_icons_aireading_read_1 = 2131231147;
        public static int src_assets_icons_aireading_read_2 = 2131231148;
        public static int src_assets_icons_aireading_read_3 = 2131231149;
        public static int src_assets_icons_aireading_read_4 = 2131231150;
        public static int src_assets_icons_aireading_read_5 = 2131231151;
        public static int src_assets_icons_aireading_read_6 = 2131231152;
        public static int src_assets_icons_aireading_read_7 = 2131231153;
        public static int src_assets_icons_aireading_read_8 = 2131231154;
        public static int src_assets_icons_aireading_read_9 = 2131231155;
        public static int src_assets_icons_aireading_read_di = 2131231156;
        public static int src_assets_icons_aireading_read_guan = 2131231157;
        public static int src_assets_icons_aireading_unread_0 = 2131231158;
        public static int src_assets_icons_aireading_unread_1 = 2131231159;
        public static int src_assets_icons_aireading_unread_2 = 2131231160;
        public static int src_assets_icons_aireading_unread_3 = 2131231161;
        public static int src_assets_icons_aireading_unread_4 = 2131231162;
        public static int src_assets_icons_aireading_unread_5 = 2131231163;
        public static int src_assets_icons_aireading_unread_6 = 2131231164;
        public static int src_assets_icons_aireading_unread_7 = 2131231165;
        public static int src_assets_icons_aireading_unread_8 = 2131231166;
        public static int src_assets_icons_aireading_unread_9 = 2131231167;
        public static int src_assets_icons_aireading_unread_di = 2131231168;
        public static int src_assets_icons_aireading_unread_guan = 2131231169;
        public static int src_assets_icons_avatar_f_icon_2x = 2131231170;
        public static int src_assets_icons_avatar_m_icon_2x = 2131231171;
        public static int src_assets_icons_avatar_unknown_icon_2x = 2131231172;
        public static int src_assets_icons_back_btn_icon_2x = 2131231173;
        public static int src_assets_icons_back_btn_icon_light_2x = 2131231174;
        public static int src_assets_icons_bind_store_icon_2x = 2131231175;
        public static int src_assets_icons_brightness_icon_2x = 2131231176;
        public static int src_assets_icons_checkbox_checked_error_icon_2x = 2131231177;
        public static int src_assets_icons_checkbox_checked_icon_2x = 2131231178;
        public static int src_assets_icons_circle_blue_icon_2x = 2131231179;
        public static int src_assets_icons_clear_cache_icon_2x = 2131231180;
        public static int src_assets_icons_clear_icon_2x = 2131231181;
        public static int src_assets_icons_close_icon_2x = 2131231182;
        public static int src_assets_icons_coach_checkin_icon_2x = 2131231183;
        public static int src_assets_icons_correct_bordered_icon_2x = 2131231184;
        public static int src_assets_icons_correct_icon_2x = 2131231185;
        public static int src_assets_icons_crrect_icon_white = 2131231186;
        public static int src_assets_icons_daily_practice_selected_2x = 2131231187;
        public static int src_assets_icons_daily_practice_unselected_2x = 2131231188;
        public static int src_assets_icons_divide_left_bg_2x = 2131231189;
        public static int src_assets_icons_divide_right_bg_2x = 2131231190;
        public static int src_assets_icons_doubt_icon_2x = 2131231191;
        public static int src_assets_icons_en_us_switch_icon_2x = 2131231192;
        public static int src_assets_icons_error_circle_icon_2_2x = 2131231193;
        public static int src_assets_icons_error_circle_icon_tips_2x = 2131231194;
        public static int src_assets_icons_error_icon_no_border_2x = 2131231195;
        public static int src_assets_icons_eye_close_icon_2x = 2131231196;
        public static int src_assets_icons_eye_open_icon_2x = 2131231197;
        public static int src_assets_icons_firmware_update_icon_2x = 2131231198;
        public static int src_assets_icons_gender_f_icon_2x = 2131231199;
        public static int src_assets_icons_gender_f_selected_icon_2x = 2131231200;
        public static int src_assets_icons_gender_m_icon_2x = 2131231201;
        public static int src_assets_icons_gender_m_selected_icon_2x = 2131231202;
        public static int src_assets_icons_greenarrowupright = 2131231203;
        public static int src_assets_icons_hard_icon_2x = 2131231204;
        public static int src_assets_icons_hard_icon_gray_2x = 2131231205;
        public static int src_assets_icons_hard_words_icon_2x = 2131231206;
        public static int src_assets_icons_hart_gray_empty_icon_2x = 2131231207;
        public static int src_assets_icons_hart_yellow_empty_icon_2x = 2131231208;
        public static int src_assets_icons_hart_yellow_full_icon_2x = 2131231209;
        public static int src_assets_icons_ipa_experience_icon_2x = 2131231210;
        public static int src_assets_icons_ipa_learn_icon_2x = 2131231211;
        public static int src_assets_icons_ipa_test_icon_2x = 2131231212;
        public static int src_assets_icons_key_icon_2x = 2131231213;
        public static int src_assets_icons_laugh_icon_2x = 2131231214;
        public static int src_assets_icons_lcok_icon_2x = 2131231215;
        public static int src_assets_icons_level_gray_0 = 2131231216;
        public static int src_assets_icons_level_gray_1 = 2131231217;
        public static int src_assets_icons_level_gray_2 = 2131231218;
        public static int src_assets_icons_level_gray_3 = 2131231219;
        public static int src_assets_icons_level_gray_4 = 2131231220;
        public static int src_assets_icons_level_gray_5 = 2131231221;
        public static int src_assets_icons_level_gray_6 = 2131231222;
        public static int src_assets_icons_level_gray_7 = 2131231223;
        public static int src_assets_icons_level_gray_8 = 2131231224;
        public static int src_assets_icons_level_gray_9 = 2131231225;
        public static int src_assets_icons_level_locked_icon_2x = 2131231226;
        public static int src_assets_icons_level_red_0 = 2131231227;
        public static int src_assets_icons_level_red_1 = 2131231228;
        public static int src_assets_icons_level_red_2 = 2131231229;
        public static int src_assets_icons_level_red_3 = 2131231230;
        public static int src_assets_icons_level_red_4 = 2131231231;
        public static int src_assets_icons_level_red_5 = 2131231232;
        public static int src_assets_icons_level_red_6 = 2131231233;
        public static int src_assets_icons_level_red_7 = 2131231234;
        public static int src_assets_icons_level_red_8 = 2131231235;
        public static int src_assets_icons_level_red_9 = 2131231236;
        public static int src_assets_icons_level_yellow_0 = 2131231237;
        public static int src_assets_icons_level_yellow_1 = 2131231238;
        public static int src_assets_icons_level_yellow_2 = 2131231239;
        public static int src_assets_icons_level_yellow_3 = 2131231240;
        public static int src_assets_icons_level_yellow_4 = 2131231241;
        public static int src_assets_icons_level_yellow_5 = 2131231242;
        public static int src_assets_icons_level_yellow_6 = 2131231243;
        public static int src_assets_icons_level_yellow_7 = 2131231244;
        public static int src_assets_icons_level_yellow_8 = 2131231245;
        public static int src_assets_icons_level_yellow_9 = 2131231246;
        public static int src_assets_icons_library_icon_2x = 2131231247;
        public static int src_assets_icons_me_selected_2x = 2131231248;
        public static int src_assets_icons_me_unselected_2x = 2131231249;
        public static int src_assets_icons_mic_green_icon_2x = 2131231250;
        public static int src_assets_icons_mic_yellow_icon_2x = 2131231251;
        public static int src_assets_icons_modify_password_icon_2x = 2131231252;
        public static int src_assets_icons_network_icon_2x = 2131231253;
        public static int src_assets_icons_phone_icon_2x = 2131231254;
        public static int src_assets_icons_practice_selected_2x = 2131231255;
        public static int src_assets_icons_practice_unselected_2x = 2131231256;
        public static int src_assets_icons_print_icon_2x = 2131231257;
        public static int src_assets_icons_quit_icon_2x = 2131231258;
        public static int src_assets_icons_rectangle_home_1_2x = 2131231259;
        public static int src_assets_icons_rectangle_home_2_2x = 2131231260;
        public static int src_assets_icons_rectangle_home_3_2x = 2131231261;
        public static int src_assets_icons_rectangle_home_4_2x = 2131231262;
        public static int src_assets_icons_restart_icon_2x = 2131231263;
        public static int src_assets_icons_restart_icon_light_2x = 2131231264;
        public static int src_assets_icons_right_allow_icon_2x = 2131231265;
        public static int src_assets_icons_sapling_icon_2x = 2131231266;
        public static int src_assets_icons_scan_icon_2x = 2131231267;
        public static int src_assets_icons_script_course_choice_correct_badge_2x = 2131231268;
        public static int src_assets_icons_script_course_choice_wrong_badge_2x = 2131231269;
        public static int src_assets_icons_script_course_mc_checkbox_checked_2x = 2131231270;
        public static int src_assets_icons_script_course_mc_checkbox_unchecked_2x = 2131231271;
        public static int src_assets_icons_script_course_tf_check_gray_2x = 2131231272;
        public static int src_assets_icons_script_course_tf_check_green_2x = 2131231273;
        public static int src_assets_icons_script_course_tf_check_orange_2x = 2131231274;
        public static int src_assets_icons_script_course_tf_cross_gray_2x = 2131231275;
        public static int src_assets_icons_script_course_tf_cross_green_2x = 2131231276;
        public static int src_assets_icons_script_course_tf_cross_orange_2x = 2131231277;
        public static int src_assets_icons_script_course_tutor_avatar_2x = 2131231278;
        public static int src_assets_icons_script_course_tutor_avatar_robot_2x = 2131231279;
        public static int src_assets_icons_search_icon_2x = 2131231280;
        public static int src_assets_icons_settings_dialog_bg_bottom_1x = 2131231281;
        public static int src_assets_icons_settings_dialog_bg_top_1x = 2131231282;
        public static int src_assets_icons_settings_icon_2x = 2131231283;
        public static int src_assets_icons_settings_icon_blue_2x = 2131231284;
        public static int src_assets_icons_settings_icon_light_2x = 2131231285;
        public static int src_assets_icons_shuffle_icon_2x = 2131231286;
        public static int src_assets_icons_software_update_icon_2x = 2131231287;
        public static int src_assets_icons_speaker_icon_colored_2_2x = 2131231288;
        public static int src_assets_icons_speaker_icon_colored_2x = 2131231289;
        public static int src_assets_icons_speaker_icon_light_2x = 2131231290;
        public static int src_assets_icons_speaker_icon_white_2x = 2131231291;
        public static int src_assets_icons_star_circle_icon_2x = 2131231292;
        public static int src_assets_icons_star_icon_gray_2x = 2131231293;
        public static int src_assets_icons_star_icon_yellow_2x = 2131231294;
        public static int src_assets_icons_tips_message_icon_2x = 2131231295;
        public static int src_assets_icons_tree_big_icon_1_2x = 2131231296;
        public static int src_assets_icons_tree_big_icon_2_2x = 2131231297;
        public static int src_assets_icons_tree_big_icon_3_2x = 2131231298;
        public static int src_assets_icons_tree_big_icon_4_2x = 2131231299;
        public static int src_assets_icons_tree_big_icon_5_2x = 2131231300;
        public static int src_assets_icons_uncertain_icon_2x = 2131231301;
        public static int src_assets_icons_word_practice_2x = 2131231302;
        public static int src_assets_icons_word_review_2x = 2131231303;
        public static int src_assets_icons_word_speed_experience_icon_2x = 2131231304;
        public static int src_assets_icons_word_spelling_2x = 2131231305;
        public static int src_assets_icons_word_test_icon_2x = 2131231306;
        public static int src_assets_icons_wrong_words_book_2x = 2131231307;
        public static int src_assets_illustrations_ai_reading_bg_left = 2131231308;
        public static int src_assets_illustrations_ai_reading_bg_right = 2131231309;
        public static int src_assets_illustrations_bg_top_green_2x = 2131231310;
        public static int src_assets_illustrations_book_icon_gray_2x = 2131231311;
        public static int src_assets_illustrations_book_icon_yellow_2x = 2131231312;
        public static int src_assets_illustrations_dialog_top_bg2_2x = 2131231313;
        public static int src_assets_illustrations_dialog_top_bg_2x = 2131231314;
        public static int src_assets_illustrations_empty_2x = 2131231315;
        public static int src_assets_illustrations_grammar_assess_header_2x = 2131231316;
        public static int src_assets_illustrations_greenchapterlevel_level_chapter_1_bg_2x = 2131231317;
        public static int src_assets_illustrations_greenchapterlevel_level_chapter_2_bg_2x = 2131231318;
        public static int src_assets_illustrations_greenchapterlevel_level_chapter_3_bg_2x = 2131231319;
        public static int src_assets_illustrations_greenchapterlevel_level_not_passed_bg2_2x = 2131231320;
        public static int src_assets_illustrations_greenchapterlevel_level_passed_bg2_2x = 2131231321;
        public static int src_assets_illustrations_incentive_dialog_top_bg1_2x = 2131231322;
        public static int src_assets_illustrations_incentive_dialog_top_bg2_2x = 2131231323;
        public static int src_assets_illustrations_index_bg_1_right_top = 2131231324;
        public static int src_assets_illustrations_index_bg_2_left_top = 2131231325;
        public static int src_assets_illustrations_index_bg_2_right_bottom = 2131231326;
        public static int src_assets_illustrations_index_bg_2_right_top = 2131231327;
        public static int src_assets_illustrations_index_bg_3_left_bottom = 2131231328;
        public static int src_assets_illustrations_index_bg_3_right_top = 2131231329;
        public static int src_assets_illustrations_index_bg_4_left_top = 2131231330;
        public static int src_assets_illustrations_index_bg_4_right_bottom = 2131231331;
        public static int src_assets_illustrations_index_bg_4_right_top = 2131231332;
        public static int src_assets_illustrations_ipa_detection_header_2x = 2131231333;
        public static int src_assets_illustrations_ipa_list_top_bg_2x = 2131231334;
        public static int src_assets_illustrations_ipa_not_paased_bg_2x = 2131231335;
        public static int src_assets_illustrations_ipa_paased_bg_2x = 2131231336;
        public static int src_assets_illustrations_ipa_test_bg_2x = 2131231337;
        public static int src_assets_illustrations_level_map_bg_2x = 2131231338;
        public static int src_assets_illustrations_level_not_paased_bg_2x = 2131231339;
        public static int src_assets_illustrations_level_paased_bg_2x = 2131231340;
        public static int src_assets_illustrations_level_star_2x = 2131231341;
        public static int src_assets_illustrations_login_bg_bottom_right_2x = 2131231342;
        public static int src_assets_illustrations_login_bg_top_left_2x = 2131231343;
        public static int src_assets_illustrations_review_earth_2x = 2131231344;
        public static int src_assets_illustrations_review_top_2x = 2131231345;
        public static int src_assets_illustrations_script_course_complete_1_icon_2x = 2131231346;
        public static int src_assets_illustrations_script_course_complete_2_icon_2x = 2131231347;
        public static int src_assets_illustrations_script_course_icon_anser_right_2x = 2131231348;
        public static int src_assets_illustrations_script_course_icon_anser_wrong_2x = 2131231349;
        public static int src_assets_illustrations_script_course_img_fail_icon_2x = 2131231350;
        public static int src_assets_illustrations_script_course_play_play_icon1_1 = 2131231351;
        public static int src_assets_illustrations_script_course_play_play_icon1_2 = 2131231352;
        public static int src_assets_illustrations_script_course_play_play_icon1_3 = 2131231353;
        public static int src_assets_illustrations_script_course_play_play_icon1_4 = 2131231354;
        public static int src_assets_illustrations_script_course_play_play_icon1_5 = 2131231355;
        public static int src_assets_illustrations_script_course_play_play_icon1_6 = 2131231356;
        public static int src_assets_illustrations_script_course_play_play_icon2_1 = 2131231357;
        public static int src_assets_illustrations_script_course_play_play_icon2_2 = 2131231358;
        public static int src_assets_illustrations_script_course_play_play_icon2_3 = 2131231359;
        public static int src_assets_illustrations_script_course_play_play_icon2_4 = 2131231360;
        public static int src_assets_illustrations_script_course_play_play_icon2_5 = 2131231361;
        public static int src_assets_illustrations_script_course_play_play_icon2_6 = 2131231362;
        public static int src_assets_illustrations_script_course_play_play_icon3_1 = 2131231363;
        public static int src_assets_illustrations_script_course_play_play_icon3_2 = 2131231364;
        public static int src_assets_illustrations_script_course_play_play_icon3_3 = 2131231365;
        public static int src_assets_illustrations_script_course_play_play_icon3_4 = 2131231366;
        public static int src_assets_illustrations_script_course_play_play_icon3_5 = 2131231367;
        public static int src_assets_illustrations_script_course_play_play_icon3_6 = 2131231368;
        public static int src_assets_illustrations_vocabulary_assess_header_2x = 2131231369;
        public static int src_assets_illustrations_vocabulary_test_bg_2x = 2131231370;
    }
    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131427400;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }
    public static final class raw {
        private raw() {}

        public static int audio_error = 2131820544;
        public static int audio_success = 2131820545;
        public static int keep = 2131820546;
    }
    public static final class string {
        private string() {}

        public static int app_name = 2131886109;
        public static int react_native_dev_server_ip = 2131886397;
    }
    public static final class style {
        private style() {}

        public static int AppTheme = 2131951629;
    }
    public static final class xml {
        private xml() {}

        public static int file_paths = 2132082688;
        public static int network_security_config = 2132082694;
    }
}
