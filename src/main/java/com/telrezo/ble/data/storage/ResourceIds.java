/*
 * Holds integer identifiers for string resources as named constants, grouped in the nested
 * StringIds class, so code can pass a name instead of a raw number.
 */
package com.telrezo.ble.data.storage;

public final class ResourceIds {
    /**
     * Every field is a compile-time constant, so Java copies its value into each class that uses
     * it; a changed value only reaches callers after they are recompiled.
     */
    public static final class StringIds {
        /**
         * The abc_ entries rise in steps of one, one value per name; each value must equal the id
         * the build assigned to that resource, or a lookup would resolve to another string or to
         * none.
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
         * The remaining entries are not contiguous with the abc_ block or with one another, so
         * each value has to be checked on its own.
         */
        public static final int search_menu_title = 2131755507;
        public static final int status_bar_notification_info_overflow = 2131755531;
        public static final int triggerTheReconnection = 2131755554;
        /**
         * This entry sits after triggerTheReconnection though its value is smaller; the order of
         * the fields carries no meaning.
         */
        public static final int reconnectionScanning = 2131755458;
    }
}
