package android.support.compat;

/**
 * Integer constants only. Names that also appear in android.support.mediacompat.R carry equal
 * values there, so changing one class alone makes the two disagree.
 */
public final class R {

    public static final class styleable {
        /**
         * These constants are positions in the arrays below, not in name order.
         * FontFamilyFont_android_fontStyle = 2 reads FontFamilyFont[2], which is 16844095.
         */
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        /**
         * These six cover indexes 0 to 5 of FontFamily. FontFamily_fontProviderQuery = 5 reads
         * 2130837512.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;

        static {
            // Entry order must stay in step with the index constants above. Reordering changes
            // what each index reads.
            FontFamily = new int[]{2130837507, 2130837508, 2130837509, 2130837510, 2130837511, 2130837512};
            // Indexes 0 to 2 pair with the android_ constants, and 3 to 5 with the other three.
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130837506, 2130837513, 2130837514};
        }
    }

    public static final class string {
        /**
         * No counterpart in android.support.mediacompat.R.
         */
        public static final int status_bar_notification_info_overflow = 2131427344;
    }

    public static final class layout {
        /**
         * These values equal the same names in android.support.mediacompat.R.layout.
         */
        public static final int notification_action = 2131296265;
        public static final int notification_action_tombstone = 2131296266;
        public static final int notification_template_custom_big = 2131296274;
        public static final int notification_template_icon_group = 2131296275;
        public static final int notification_template_part_chronometer = 2131296279;
        public static final int notification_template_part_time = 2131296280;
    }

    public static final class integer {
        /**
         * Equal to android.support.mediacompat.R.integer.status_bar_notification_info_maxnum.
         */
        public static final int status_bar_notification_info_maxnum = 2131230721;
    }

    public static final class id {
        /**
         * Every name here appears with the same value in android.support.mediacompat.R.id.
         */
        public static final int action_container = 2131165185;
        public static final int action_divider = 2131165186;
        public static final int action_image = 2131165187;
        public static final int action_text = 2131165188;
        public static final int actions = 2131165189;
        public static final int async = 2131165193;
        public static final int blocking = 2131165195;
        public static final int chronometer = 2131165203;
        public static final int forever = 2131165227;
        public static final int icon = 2131165230;
        public static final int icon_group = 2131165231;
        public static final int info = 2131165250;
        public static final int italic = 2131165251;
        public static final int line1 = 2131165259;
        public static final int line3 = 2131165260;
        public static final int normal = 2131165268;
        public static final int notification_background = 2131165269;
        public static final int notification_main_column = 2131165270;
        public static final int notification_main_column_container = 2131165271;
        public static final int right_icon = 2131165279;
        public static final int right_side = 2131165280;
        public static final int tag_transition_group = 2131165288;
        public static final int text = 2131165289;
        public static final int text2 = 2131165290;
        public static final int time = 2131165291;
        public static final int title = 2131165292;
    }

    public static final class drawable {
        /**
         * No counterpart in android.support.mediacompat.R, so these values need no matching there.
         */
        public static final int notification_action_background = 2131099703;
        public static final int notification_bg = 2131099704;
        public static final int notification_bg_low = 2131099705;
        public static final int notification_bg_low_normal = 2131099706;
        public static final int notification_bg_low_pressed = 2131099707;
        public static final int notification_bg_normal = 2131099708;
        public static final int notification_bg_normal_pressed = 2131099709;
        public static final int notification_icon_background = 2131099710;
        public static final int notification_template_icon_bg = 2131099711;
        public static final int notification_template_icon_low_bg = 2131099712;
        public static final int notification_tile_bg = 2131099713;
        public static final int notify_panel_notification_icon_bg = 2131099714;
    }

    public static final class dimen {
        /**
         * No counterpart in android.support.mediacompat.R, so these values need no matching there.
         */
        public static final int compat_button_inset_horizontal_material = 2131034123;
        public static final int compat_button_inset_vertical_material = 2131034124;
        public static final int compat_button_padding_horizontal_material = 2131034125;
        public static final int compat_button_padding_vertical_material = 2131034126;
        public static final int compat_control_corner_material = 2131034127;
        public static final int notification_action_icon_size = 2131034130;
        public static final int notification_action_text_size = 2131034131;
        public static final int notification_big_circle_margin = 2131034132;
        public static final int notification_content_margin_start = 2131034133;
        public static final int notification_large_icon_height = 2131034134;
        public static final int notification_large_icon_width = 2131034135;
        public static final int notification_main_column_padding_top = 2131034136;
        public static final int notification_media_narrow_margin = 2131034137;
        public static final int notification_right_icon_size = 2131034138;
        public static final int notification_right_side_padding_top = 2131034139;
        public static final int notification_small_icon_background_padding = 2131034140;
        public static final int notification_small_icon_size_as_large = 2131034141;
        public static final int notification_subtext_size = 2131034142;
        public static final int notification_top_pad = 2131034143;
        public static final int notification_top_pad_large_text = 2131034144;
    }

    public static final class color {
        /**
         * All four appear with equal values in android.support.mediacompat.R.color.
         */
        public static final int notification_action_color_filter = 2130968589;
        public static final int notification_icon_bg_color = 2130968590;
        public static final int ripple_material_light = 2130968599;
        public static final int secondary_text_default_material_light = 2130968601;
    }
}
