package com.bumptech.glide;

public final class R {
  public static final class string {
    public static int abc_action_bar_home_description = 2132082751;
    public static int abc_action_bar_up_description = 2132082752;
    public static int abc_action_menu_overflow_description = 2132082753;
    public static int abc_action_mode_done = 2132082754;
    public static int abc_activity_chooser_view_see_all = 2132082755;
    public static int abc_activitychooserview_choose_application = 2132082756;
    public static int abc_capital_off = 2132082757;
    public static int abc_capital_on = 2132082758;
    public static int abc_menu_alt_shortcut_label = 2132082759;
    public static int abc_menu_ctrl_shortcut_label = 2132082760;
    public static int abc_menu_delete_shortcut_label = 2132082761;
    public static int abc_menu_enter_shortcut_label = 2132082762;
    public static int abc_menu_function_shortcut_label = 2132082763;
    public static int abc_menu_meta_shortcut_label = 2132082764;
    public static int abc_menu_shift_shortcut_label = 2132082765;
    public static int abc_menu_space_shortcut_label = 2132082766;
    public static int abc_menu_sym_shortcut_label = 2132082767;
    public static int abc_prepend_shortcut_label = 2132082768;
    public static int abc_search_hint = 2132082769;
    public static int abc_searchview_description_clear = 2132082770;
    public static int abc_searchview_description_query = 2132082771;
    public static int abc_searchview_description_search = 2132082772;
    public static int abc_searchview_description_submit = 2132082773;
    public static int abc_searchview_description_voice = 2132082774;
    public static int abc_shareactionprovider_share_with = 2132082775;
    public static int abc_shareactionprovider_share_with_application = 2132082776;
    public static int abc_toolbar_collapse_description = 2132082777;
    public static int search_menu_title = 2132084270;
    public static int status_bar_notification_info_overflow = 2132084414;

    private string() {}
  }
}
