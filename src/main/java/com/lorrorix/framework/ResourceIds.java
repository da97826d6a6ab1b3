/*
 * Collects named integer identifiers for strings as constants on a nested holder class, so other
 * code can refer to a string by a field name instead of a literal number. Every field is public,
 * static and final. Most get their value in their declaration, while two are assigned once in a
 * static initializer at the end of the holder. There are no methods: the class only supplies
 * values, and the first read of a field of the holder triggers its class initialization, which is
 * when those two late fields receive their numbers.
 */
package com.lorrorix.framework;

/**
 * Declared final and holds nothing but the nested holder, so it serves only as a namespace for
 * StringIds.
 */
public final class ResourceIds {
	
	/**
	 * Its fields fall into two groups: names prefixed app_, whose values rise in step with the
	 * alphabetical order of the names, and then a block starting at abc_, whose values are lower
	 * and whose last two entries are far higher.
	 */
	public static final class StringIds {
		
		
		/**
		 * Each value is distinct, so code can tell two strings apart by comparing their ids with
		 * ==. Moving declarations around changes no value, since each number is written out
		 * explicitly.
		 */
		public static final int app_back                       = 2131755070;
		public static final int app_bind                       = 2131755071;
		public static final int app_ble_low_version            = 2131755072;
		public static final int app_ble_not_have               = 2131755073;
		public static final int app_ble_off                    = 2131755074;
		
		public static final int app_cancel                     = 2131755076;
		public static final int app_checked                    = 2131755077;
		public static final int app_checking                   = 2131755078;
		public static final int app_choose_birth               = 2131755079;
		public static final int app_choose_height              = 2131755080;
		public static final int app_choose_weight              = 2131755081;
		public static final int app_click_again_exit           = 2131755082;
		
		/**
		 * Values here rise one by one with the names; for example app_dialog_msg_add is 2131755086
		 * and app_dialog_msg_delete, two names later, is 2131755088.
		 */
		public static final int app_dialog_msg_add             = 2131755086;
		public static final int app_dialog_msg_check_update    = 2131755087;
		public static final int app_dialog_msg_delete          = 2131755088;
		public static final int app_dialog_msg_download        = 2131755089;
		
		public static final int app_dialog_msg_loading         = 2131755091;
		public static final int app_dialog_msg_login           = 2131755092;
		public static final int app_dialog_msg_modify          = 2131755093;
		public static final int app_dialog_msg_order_handle    = 2131755094;
		public static final int app_dialog_msg_order_submit    = 2131755095;
		public static final int app_dialog_msg_register        = 2131755096;
		public static final int app_dialog_msg_save            = 2131755097;
		public static final int app_dialog_msg_submit          = 2131755098;
		public static final int app_dialog_msg_upload          = 2131755099;
		public static final int app_download_app_title         = 2131755100;
		public static final int app_download_exist             = 2131755101;
		
		public static final int app_download_faild             = 2131755102;
		public static final int app_download_success           = 2131755103;
		public static final int app_edittext_normal_hint       = 2131755104;
		
		public static final int app_file_upload_faild          = 2131755105;
		
		public static final int app_find_password              = 2131755106;
		public static final int app_forget_password            = 2131755107;
		
		public static final int app_loaded_failed              = 2131755109;
		public static final int app_loaded_success             = 2131755110;
		public static final int app_loading                    = 2131755111;
		public static final int app_login                      = 2131755112;
		public static final int app_login_username_hint        = 2131755113;
		
		public static final int app_modify                     = 2131755115;
		public static final int app_modify_head_portrait       = 2131755116;
		public static final int app_modify_headpic             = 2131755117;
		
		public static final int app_next                       = 2131755119;
		public static final int app_nickname_hint              = 2131755120;
		public static final int app_no_data                    = 2131755121;
		public static final int app_none                       = 2131755122;
		public static final int app_not_comment                = 2131755123;
		public static final int app_not_content                = 2131755124;
		/**
		 * A blank final: it has no initializer here, so it must be assigned exactly once, which
		 * the static block below does. Because its value is not fixed at compile time, it cannot
		 * be used as a switch case label, and other classes read it at run time instead of having
		 * the number copied into their own code.
		 */
		public static final int app_not_network;
		public static final int app_ok                         = 2131755126;
		public static final int app_password_hint              = 2131755127;
		public static final int app_previous                   = 2131755128;
		
		public static final int app_refresh                    = 2131755130;
		public static final int app_register                   = 2131755131;
		public static final int app_register_normal            = 2131755132;
		public static final int app_register_phone             = 2131755133;
		public static final int app_register_username_normal_hint= 2131755134;
		public static final int app_register_username_phone_hint= 2131755135;
		public static final int app_remark_name                = 2131755136;
		public static final int app_retry                      = 2131755138;
		public static final int app_save                       = 2131755139;
		
		public static final int app_security_code              = 2131755142;
		public static final int app_security_code_hint         = 2131755143;
		public static final int app_send                       = 2131755144;
		public static final int app_send_faild                 = 2131755145;
		public static final int app_send_success               = 2131755146;
		public static final int app_share                      = 2131755147;
		public static final int app_submit                     = 2131755148;
		/**
		 * Same blank-final pattern as app_not_network, with the same limits; its value is set in
		 * the static block.
		 */
		public static final int app_system_busy;
		public static final int app_tips                       = 2131755151;
		public static final int app_unbind                     = 2131755152;
		public static final int app_unchecked                  = 2131755153;
		public static final int app_unknow                     = 2131755154;
		public static final int app_upload_faild               = 2131755155;
		public static final int app_version_newest             = 2131755156;
		public static final int app_version_update_cancel      = 2131755157;
		public static final int app_version_update_ok          = 2131755158;
		public static final int app_version_update_title       = 2131755159;

		/**
		 * From here the names start with abc_ and the numbers restart below the app_ block, so ids
		 * are not ordered across the whole class and a numeric range alone does not separate the
		 * two groups.
		 */
		public static final int abc_action_bar_home_description = 2131755013;
		public static final int abc_action_bar_up_description = 2131755014;
		public static final int abc_action_menu_overflow_description = 2131755015;
		public static final int abc_action_mode_done = 2131755016;
		public static final int abc_activity_chooser_view_see_all = 2131755017;
		public static final int abc_activitychooserview_choose_application = 2131755018;
		public static final int abc_capital_off = 2131755019;
		public static final int abc_capital_on = 2131755020;
		public static final int abc_font_family_body_1_material = 2131755021;
		public static final int abc_font_family_body_2_material = 2131755022;
		public static final int abc_font_family_button_material = 2131755023;
		public static final int abc_font_family_caption_material = 2131755024;
		public static final int abc_font_family_display_1_material = 2131755025;
		public static final int abc_font_family_display_2_material = 2131755026;
		public static final int abc_font_family_display_3_material = 2131755027;
		public static final int abc_font_family_display_4_material = 2131755028;
		public static final int abc_font_family_headline_material = 2131755029;
		public static final int abc_font_family_menu_material = 2131755030;
		public static final int abc_font_family_subhead_material = 2131755031;
		public static final int abc_font_family_title_material = 2131755032;
		public static final int abc_search_hint = 2131755033;
		public static final int abc_searchview_description_clear = 2131755034;
		public static final int abc_searchview_description_query = 2131755035;
		public static final int abc_searchview_description_search = 2131755036;
		public static final int abc_searchview_description_submit = 2131755037;
		public static final int abc_searchview_description_voice = 2131755038;
		public static final int abc_shareactionprovider_share_with = 2131755039;
		public static final int abc_shareactionprovider_share_with_application = 2131755040;
		public static final int abc_toolbar_collapse_description = 2131755041;
		/**
		 * These two entries carry no prefix and sit well above every other value in the class.
		 */
		public static final int search_menu_title = 2131755507;
		public static final int status_bar_notification_info_overflow = 2131755531;

		static {
			// Runs once when StringIds is initialized. The compiler requires each blank final
			// above to be assigned exactly once, so removing either line here makes the class fail
			// to compile.
			app_not_network = 2131755125;
			app_system_busy = 2131755149;
		}
	}
	
	
}
