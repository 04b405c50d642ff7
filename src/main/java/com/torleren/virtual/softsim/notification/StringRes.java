/*
 * Int constants with no behavior, listed alphabetically by name. The values do not follow that
 * order: the abc_font_family_ entries run from 2131034148 to 2131034159, while abc_search_hint is
 * 2131034122. As static final ints these are compile-time constants copied into the code that
 * reads them, so changing a value only takes effect once those callers are rebuilt.
 */
package com.torleren.virtual.softsim.notification;

/**
 * Resource ids for Context.getString. Each value must equal the id of the same-named string in the
 * packaged resources, or lookups fail or return another string. Only time_left, roaming_app_name,
 * semicolon, not_in_service_area and plan_enabled_notify_title_suffix are used.
 */
public final class StringRes

{
    public static final int abc_action_bar_home_description = 2131034112;
    public static final int abc_action_bar_home_description_format = 2131034113;
    public static final int abc_action_bar_home_subtitle_description_format = 2131034114;
    public static final int abc_action_bar_up_description = 2131034115;
    public static final int abc_action_menu_overflow_description = 2131034116;
    public static final int abc_action_mode_done = 2131034117;
    public static final int abc_activity_chooser_view_see_all = 2131034118;
    public static final int abc_activitychooserview_choose_application = 2131034119;
    public static final int abc_capital_off = 2131034120;
    public static final int abc_capital_on = 2131034121;
    public static final int abc_font_family_body_1_material = 2131034148;
    public static final int abc_font_family_body_2_material = 2131034149;
    public static final int abc_font_family_button_material = 2131034150;
    public static final int abc_font_family_caption_material = 2131034151;
    public static final int abc_font_family_display_1_material = 2131034152;
    public static final int abc_font_family_display_2_material = 2131034153;
    public static final int abc_font_family_display_3_material = 2131034154;
    public static final int abc_font_family_display_4_material = 2131034155;
    public static final int abc_font_family_headline_material = 2131034156;
    public static final int abc_font_family_menu_material = 2131034157;
    public static final int abc_font_family_subhead_material = 2131034158;
    public static final int abc_font_family_title_material = 2131034159;
    public static final int abc_search_hint = 2131034122;
    public static final int abc_searchview_description_clear = 2131034123;
    public static final int abc_searchview_description_query = 2131034124;
    public static final int abc_searchview_description_search = 2131034125;
    public static final int abc_searchview_description_submit = 2131034126;
    public static final int abc_searchview_description_voice = 2131034127;
    public static final int abc_shareactionprovider_share_with = 2131034128;
    public static final int abc_shareactionprovider_share_with_application = 2131034129;
    public static final int abc_toolbar_collapse_description = 2131034130;
    public static final int app_name = 2131034133;
    public static final int big_dot = 2131034140;
    public static final int ellipsis_two = 2131034141;
    public static final int empty = 2131034142;
    public static final int mcc460 = 2131034134;
    public static final int money_symbol = 2131034143;
    public static final int multiply_symbol = 2131034144;
    public static final int not_in_service_area = 2131034135;
    public static final int parentheses_left = 2131034145;
    public static final int parentheses_right = 2131034146;
    public static final int plan_enabled_notify_title_suffix = 2131034136;
    public static final int roaming_app_name = 2131034137;
    public static final int search_menu_title = 2131034131;
    public static final int semicolon = 2131034138;
    public static final int space = 2131034160;
    public static final int status_bar_notification_info_overflow = 2131034132;
    public static final int swap = 2131034147;
    /**
     * Read by NotificationTimerService.refreshTimeLeft as the opening text of the countdown,
     * before the day, hour and minute parts.
     */
    public static final int time_left = 2131034139;
}
