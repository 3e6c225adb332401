package android.support.mediacompat;

/**
 * Shares names and equal values with android.support.compat.R. Any change to a shared name must
 * be made in both classes.
 */
public final class R {

    /**
     * Contains the six layouts of android.support.compat.R.layout with the same values, plus the
     * media variants.
     */
    public static final class layout {
        public static final int notification_action = 2131296265;
        public static final int notification_action_tombstone = 2131296266;
        public static final int notification_media_action = 2131296268;
        public static final int notification_media_cancel_action = 2131296269;
        public static final int notification_template_big_media = 2131296270;
        public static final int notification_template_big_media_custom = 2131296271;
        public static final int notification_template_big_media_narrow = 2131296272;
        public static final int notification_template_big_media_narrow_custom = 2131296273;
        public static final int notification_template_custom_big = 2131296274;
        public static final int notification_template_icon_group = 2131296275;
        public static final int notification_template_lines_media = 2131296276;
        public static final int notification_template_media = 2131296277;
        public static final int notification_template_media_custom = 2131296278;
        public static final int notification_template_part_chronometer = 2131296279;
        public static final int notification_template_part_time = 2131296280;
    }

    public static final class integer {
        /**
         * Only status_bar_notification_info_maxnum has a counterpart, in
         * android.support.compat.R.integer.
         */
        public static final int cancel_button_image_alpha = 2131230720;
        public static final int status_bar_notification_info_maxnum = 2131230721;
    }

    public static final class id {
        /**
         * Adds action0, cancel_action, end_padder, media_actions and
         * status_bar_latest_event_content to the names in android.support.compat.R.id. The shared
         * names keep equal values.
         */
        public static final int action0 = 2131165184;
        public static final int action_container = 2131165185;
        public static final int action_divider = 2131165186;
        public static final int action_image = 2131165187;
        public static final int action_text = 2131165188;
        public static final int actions = 2131165189;
        public static final int async = 2131165193;
        public static final int blocking = 2131165195;
        public static final int cancel_action = 2131165199;
        public static final int chronometer = 2131165203;
        public static final int end_padder = 2131165221;
        public static final int forever = 2131165227;
        public static final int icon = 2131165230;
        public static final int icon_group = 2131165231;
        public static final int info = 2131165250;
        public static final int italic = 2131165251;
        public static final int line1 = 2131165259;
        public static final int line3 = 2131165260;
        public static final int media_actions = 2131165266;
        public static final int normal = 2131165268;
        public static final int notification_background = 2131165269;
        public static final int notification_main_column = 2131165270;
        public static final int notification_main_column_container = 2131165271;
        public static final int right_icon = 2131165279;
        public static final int right_side = 2131165280;
        public static final int status_bar_latest_event_content = 2131165285;
        public static final int tag_transition_group = 2131165288;
        public static final int text = 2131165289;
        public static final int text2 = 2131165290;
        public static final int time = 2131165291;
        public static final int title = 2131165292;
    }

    /**
     * Adds three entries to those of android.support.compat.R.color: the media background and the
     * two dark text colors.
     */
    public static final class color {
        public static final int notification_action_color_filter = 2130968589;
        public static final int notification_icon_bg_color = 2130968590;
        public static final int notification_material_background_media_default_color = 2130968591;
        public static final int primary_text_default_material_dark = 2130968592;
        public static final int ripple_material_light = 2130968599;
        public static final int secondary_text_default_material_dark = 2130968600;
        public static final int secondary_text_default_material_light = 2130968601;
    }
}
