package com.sellerex.titan;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int keyboard_dialog_fadein = 2130771999;
        public static int keyboard_dialog_fadeout = 2130772000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int edit_text_style = 2131230912;
        public static int ic_arrow_back = 2131230921;
        public static int ic_close = 2131230932;
        public static int ic_notification = 2131230942;
        public static int info_box_bg = 2131230945;
        public static int messaging = 2131230970;
    }

    public static final class id {
        private id() {
        }

        public static int InfoBox = 2131361797;
        public static int infoBoxButton = 2131362162;
        public static int infoBoxText = 2131362163;
        public static int stage = 2131362401;
        public static int titan_webview_nav_back = 2131362446;
        public static int titan_webview_nav_bar_root = 2131362447;
        public static int titan_webview_nav_close = 2131362448;
        public static int titan_webview_nav_trailing = 2131362449;
    }

    public static final class layout {
        private layout() {
        }

        public static int sc_info_box = 2131558560;
        public static int titan_webview_nav_bar = 2131558567;
    }

    public static final class string {
        private string() {
        }

        public static int UnsatisfiedLinkErrorReinstallPromptGooglePlayStore = 2131886081;
        public static int UnsatisfiedLinkErrorReinstallPromptOtherStores = 2131886082;
        public static int cadpa_text = 2131886128;
        public static int default_notification_channel_id = 2131886174;
        public static int facebook_application_id = 2131886186;
        public static int helpshift_apiKey = 2131886198;
        public static int helpshift_appId = 2131886199;
        public static int helpshift_domain = 2131886200;
        public static int hs__agent_message_voice_over = 2131886202;
        public static int hs__agent_message_with_name_voice_over = 2131886203;
        public static int hs__app_review_button = 2131886204;
        public static int hs__attach_screenshot_btn = 2131886205;
        public static int hs__attachment_downloaded__voice_over = 2131886206;
        public static int hs__attachment_downloading_voice_over = 2131886207;
        public static int hs__attachment_not_downloaded_voice_over = 2131886208;
        public static int hs__authentication_failed = 2131886209;
        public static int hs__ca_msg = 2131886210;
        public static int hs__change_btn = 2131886211;
        public static int hs__chat_hint = 2131886212;
        public static int hs__confirmation_footer_msg = 2131886213;
        public static int hs__confirmation_msg = 2131886214;
        public static int hs__connecting = 2131886215;
        public static int hs__contact_us_btn = 2131886216;
        public static int hs__conversation_detail_error = 2131886217;
        public static int hs__conversation_end_msg = 2131886218;
        public static int hs__conversation_header = 2131886219;
        public static int hs__conversation_issue_id_header = 2131886220;
        public static int hs__conversation_publish_id_voice_over = 2131886221;
        public static int hs__conversation_redacted_status = 2131886222;
        public static int hs__conversation_redacted_status_multiple = 2131886223;
        public static int hs__conversation_rejected_status = 2131886224;
        public static int hs__conversation_started_message = 2131886225;
        public static int hs__conversations_divider_voice_over = 2131886226;
        public static int hs__copied_to_clipboard = 2131886227;
        public static int hs__copy = 2131886228;
        public static int hs__copy_to_clipboard_tooltip = 2131886229;
        public static int hs__could_not_open_attachment_msg = 2131886230;
        public static int hs__could_not_reach_support_msg = 2131886231;
        public static int hs__cr_msg = 2131886232;
        public static int hs__csat_additonal_feedback_message = 2131886233;
        public static int hs__csat_dislike_message = 2131886234;
        public static int hs__csat_like_message = 2131886235;
        public static int hs__csat_message = 2131886236;
        public static int hs__csat_option_message = 2131886237;
        public static int hs__csat_rating_value_one = 2131886238;
        public static int hs__csat_rating_value_other = 2131886239;
        public static int hs__csat_ratingbar = 2131886240;
        public static int hs__csat_submit_toast = 2131886241;
        public static int hs__data_not_found_msg = 2131886242;
        public static int hs__date_input_validation_error = 2131886243;
        public static int hs__default_notification_channel_name = 2131886244;
        public static int hs__default_notification_content_title = 2131886245;
        public static int hs__description_invalid_length_error = 2131886246;
        public static int hs__done_btn = 2131886247;
        public static int hs__email_hint = 2131886248;
        public static int hs__email_input_validation_error = 2131886249;
        public static int hs__email_required_hint = 2131886250;
        public static int hs__faq_fetching_fail_message = 2131886251;
        public static int hs__faqs_search_footer = 2131886252;
        public static int hs__feedback_button = 2131886253;
        public static int hs__fetching_faqs_message = 2131886254;
        public static int hs__file_not_found_msg = 2131886255;
        public static int hs__help_header = 2131886256;
        public static int hs__image_downloaded_voice_over = 2131886257;
        public static int hs__image_downloading_voice_over = 2131886258;
        public static int hs__image_not_downloaded_voice_over = 2131886259;
        public static int hs__invalid_description_error = 2131886260;
        public static int hs__invalid_email_error = 2131886261;
        public static int hs__invalid_faq_publish_id_error = 2131886262;
        public static int hs__invalid_section_publish_id_error = 2131886263;
        public static int hs__issue_archival_message = 2131886264;
        public static int hs__jump_button_voice_over = 2131886265;
        public static int hs__jump_button_with_new_message_voice_over = 2131886266;
        public static int hs__landscape_date_input_validation_error = 2131886267;
        public static int hs__landscape_email_input_validation_error = 2131886268;
        public static int hs__landscape_input_validation_dialog_title = 2131886269;
        public static int hs__landscape_number_input_validation_error = 2131886270;
        public static int hs__mark_no = 2131886271;
        public static int hs__mark_yes = 2131886272;
        public static int hs__mark_yes_no_question = 2131886273;
        public static int hs__message_not_sent = 2131886274;
        public static int hs__messages_loading_error_text = 2131886275;
        public static int hs__messages_loading_text = 2131886276;
        public static int hs__network_error_msg = 2131886277;
        public static int hs__network_error_pre_issue_creation = 2131886278;
        public static int hs__network_reconnecting_error = 2131886279;
        public static int hs__network_unavailable_msg = 2131886280;
        public static int hs__new_conversation_btn = 2131886281;
        public static int hs__new_conversation_footer_generic_reason = 2131886282;
        public static int hs__new_conversation_header = 2131886283;
        public static int hs__new_conversation_hint = 2131886284;
        public static int hs__no_internet_error = 2131886285;
        public static int hs__no_internet_error_mgs = 2131886286;
        public static int hs__no_search_results_message = 2131886287;
        public static int hs__notification_content_title_one = 2131886288;
        public static int hs__notification_content_title_other = 2131886289;
        public static int hs__number_input_validation_error = 2131886290;
        public static int hs__permission_denied_message = 2131886291;
        public static int hs__permission_denied_snackbar_action = 2131886292;
        public static int hs__permission_not_granted = 2131886293;
        public static int hs__permission_rationale_snackbar_action_label = 2131886294;
        public static int hs__question_helpful_message = 2131886295;
        public static int hs__question_unhelpful_message = 2131886296;
        public static int hs__rate_button = 2131886297;
        public static int hs__remove_screenshot_btn = 2131886298;
        public static int hs__retry_button_voice_over = 2131886299;
        public static int hs__retry_faq_fetching_button = 2131886300;
        public static int hs__review_close_button = 2131886301;
        public static int hs__review_message = 2131886302;
        public static int hs__review_request_message = 2131886303;
        public static int hs__review_title = 2131886304;
        public static int hs__screenshot_add = 2131886305;
        public static int hs__screenshot_cloud_attach_error = 2131886306;
        public static int hs__screenshot_limit_error = 2131886307;
        public static int hs__screenshot_remove = 2131886308;
        public static int hs__screenshot_upload_error_msg = 2131886309;
        public static int hs__search_footer = 2131886310;
        public static int hs__search_hint = 2131886311;
        public static int hs__search_result_message = 2131886312;
        public static int hs__search_result_title = 2131886313;
        public static int hs__search_title = 2131886314;
        public static int hs__select_a_question_message = 2131886315;
        public static int hs__send_anyway = 2131886316;
        public static int hs__send_msg_btn = 2131886317;
        public static int hs__sending_fail_msg = 2131886318;
        public static int hs__sending_msg = 2131886319;
        public static int hs__ssl_handshake_error = 2131886320;
        public static int hs__ssl_peer_unverified_error = 2131886321;
        public static int hs__starting_download = 2131886322;
        public static int hs__submit_conversation_btn = 2131886323;
        public static int hs__tap_to_retry = 2131886324;
        public static int hs__try_again_msg = 2131886325;
        public static int hs__user_failed_message_voice_over = 2131886326;
        public static int hs__user_sending_message_voice_over = 2131886327;
        public static int hs__user_sent_message_voice_over = 2131886328;
        public static int hs__user_setup_retry_description = 2131886329;
        public static int hs__username_blank_error = 2131886330;
        public static int hs__username_hint = 2131886331;
        public static int override_in_project = 2131886520;
    }

    public static final class style {
        private style() {
        }

        public static int KeyboardDialog = 2131952075;
        public static int KeyboardDialogAnimation = 2131952076;
        public static int invisibleText = 2131952993;
        public static int largeEdittextText = 2131952994;
    }

    public static final class xml {
        private xml() {
        }

        public static int filesharing_paths = 2132082691;
        public static int screenshots_paths = 2132082696;
    }
}
