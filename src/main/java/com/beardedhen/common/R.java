package com.beardedhen.common;

public final class R {
    public static final class attr {
        public static final int dragView=0x7f0100b4;
        public static final int fact_mainIcon=0x7f0100a7;
        public static final int fact_mainIconColor=0x7f0100a8;
        public static final int fact_overlayOffIcon=0x7f0100aa;
        public static final int fact_overlayOffIconColor=0x7f0100ac;
        public static final int fact_overlayOnIcon=0x7f0100a9;
        public static final int fact_overlayOnIconColor=0x7f0100ab;
        public static final int fadeColor=0x7f0100b2;
        public static final int fat_icon=0x7f0100a6;
        public static final int flingVelocity=0x7f0100b3;
        public static final int format=0x7f0100a2;
        public static final int formatListId=0x7f0100a3;
        public static final int leftIcon=0x7f0100ad;
        public static final int mandatory=0x7f0100a1;
        public static final int mask=0x7f0100a4;
        public static final int overlay=0x7f0100b5;
        public static final int panelHeight=0x7f0100af;
        public static final int paralaxOffset=0x7f0100b1;
        public static final int rightIcon=0x7f0100ae;
        public static final int shadowHeight=0x7f0100b0;
        public static final int tabcontent=0x7f0100a5;
    }
    public static final class color {
        public static final int background_light_grey=0x7f080027;
        public static final int black=0x7f080026;
        public static final int dark_grey=0x7f080025;
        public static final int ghost_white=0x7f080028;
        public static final int text_dark_grey=0x7f080022;
        public static final int text_light_grey=0x7f080023;
        public static final int text_medium_grey=0x7f080024;
    }
    public static final class drawable {
        public static final int above_shadow=0x7f020057;
        public static final int below_shadow=0x7f02005b;
        public static final int general_fade_on_press_bg=0x7f020080;
        public static final int ic_action_search=0x7f020086;
        public static final int ic_launcher=0x7f020087;
        public static final int load_more=0x7f020091;
    }
    public static final class id {
        public static final int main_icon=0x7f090082;
        public static final int overlay_icon=0x7f090083;
        public static final int realtabcontent=0x01010000;
    }
    public static final class layout {
        public static final int default_list_loading_row=0x7f03001b;
        public static final int font_awesome_compound_text=0x7f03001c;
        public static final int fragmenttabhost_internal_layout=0x7f03001f;
    }
    public static final class string {
        public static final int app_name=0x7f070031;
        public static final int list_loading=0x7f070061;
        public static final int number_edit_field_required=0x7f070062;
        public static final int number_edit_invalid_format=0x7f070064;
        public static final int number_edit_invalid_format_multi=0x7f070063;
        public static final int number_edit_invalid_format_non_mandatory=0x7f070065;
    }
    public static final class style {
        public static final int AppTheme=0x7f060097;
    }
    public static final class styleable {
        public static final int[] FontAwesomeButton = {
            0x7f0100ad, 0x7f0100ae
        };
        public static final int FontAwesomeButton_leftIcon = 0;
        public static final int FontAwesomeButton_rightIcon = 1;
        public static final int[] FontAwesomeCompoundText = {
            0x7f0100a7, 0x7f0100a8, 0x7f0100a9, 0x7f0100aa,
            0x7f0100ab, 0x7f0100ac
        };
        public static final int FontAwesomeCompoundText_fact_mainIcon = 0;
        public static final int FontAwesomeCompoundText_fact_mainIconColor = 1;
        public static final int FontAwesomeCompoundText_fact_overlayOffIcon = 3;
        public static final int FontAwesomeCompoundText_fact_overlayOffIconColor = 5;
        public static final int FontAwesomeCompoundText_fact_overlayOnIcon = 2;
        public static final int FontAwesomeCompoundText_fact_overlayOnIconColor = 4;
        public static final int[] FontAwesomeText = {
            0x7f0100a6
        };
        public static final int FontAwesomeText_fat_icon = 0;
        public static final int[] FragmentTabHost = {
            0x7f0100a5
        };
        public static final int FragmentTabHost_tabcontent = 0;
        public static final int[] MaskedEditText = {
            0x7f0100a4
        };
        public static final int MaskedEditText_mask = 0;
        public static final int[] NumberEditText = {
            0x7f0100a1, 0x7f0100a2, 0x7f0100a3
        };
        public static final int NumberEditText_format = 1;
        public static final int NumberEditText_formatListId = 2;
        public static final int NumberEditText_mandatory = 0;
        public static final int[] VerticalSlidingDrawer = {
            0x7f0100af, 0x7f0100b0, 0x7f0100b1, 0x7f0100b2,
            0x7f0100b3, 0x7f0100b4, 0x7f0100b5
        };
        public static final int VerticalSlidingDrawer_dragView = 5;
        public static final int VerticalSlidingDrawer_fadeColor = 3;
        public static final int VerticalSlidingDrawer_flingVelocity = 4;
        public static final int VerticalSlidingDrawer_overlay = 6;
        public static final int VerticalSlidingDrawer_panelHeight = 0;
        public static final int VerticalSlidingDrawer_paralaxOffset = 2;
        public static final int VerticalSlidingDrawer_shadowHeight = 1;
    }
}
