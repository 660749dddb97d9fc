package com.taptap.sdk.components.androidx;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int borderColor = 2130903116;

        public static int borderWidth = 2130903119;

        public static int bottomLeftRadius = 2130903121;

        public static int bottomRightRadius = 2130903122;

        public static int cornerRadius = 2130903207;

        public static int sb_background = 2130903510;

        public static int sb_border_width = 2130903511;

        public static int sb_button_color = 2130903512;

        public static int sb_checked = 2130903513;

        public static int sb_checked_color = 2130903514;

        public static int sb_checkedbutton_color = 2130903515;

        public static int sb_checkline_color = 2130903516;

        public static int sb_checkline_width = 2130903517;

        public static int sb_effect_duration = 2130903518;

        public static int sb_enable_effect = 2130903519;

        public static int sb_shadow_color = 2130903520;

        public static int sb_shadow_effect = 2130903521;

        public static int sb_shadow_offset = 2130903522;

        public static int sb_shadow_radius = 2130903523;

        public static int sb_show_indicator = 2130903524;

        public static int sb_uncheck_color = 2130903525;

        public static int sb_uncheckbutton_color = 2130903526;

        public static int sb_uncheckcircle_color = 2130903527;

        public static int sb_uncheckcircle_radius = 2130903528;

        public static int sb_uncheckcircle_width = 2130903529;

        public static int topLeftRadius = 2130903630;

        public static int topRightRadius = 2130903631;

        private attr() {
        }
    }

    public static final class dimen {
        public static int tap_web_progress_height = 2131099773;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int com_taptap_sdk_ui_bg_list_popupwindow = 2131165277;

        private drawable() {
        }
    }

    public static final class id {
        public static int adapter = 2131296323;

        public static int adapter_item = 2131296324;

        public static int adapter_recyclerView = 2131296325;

        public static int com_taptap_sdk_common_popupwindow_recyclerview = 2131296385;

        public static int list_adapter_binding = 2131296510;

        private id() {
        }
    }

    public static final class layout {
        public static int com_taptap_sdk_ui_list_popupwindow = 2131492894;

        private layout() {
        }
    }

    public static final class style {
        public static int com_taptap_sdk_ui_common_dialog = 2131820939;

        private style() {
        }
    }

    public static final class styleable {
        public static int RoundedImageView_borderColor = 0;

        public static int RoundedImageView_borderWidth = 1;

        public static int RoundedImageView_bottomLeftRadius = 2;

        public static int RoundedImageView_bottomRightRadius = 3;

        public static int RoundedImageView_cornerRadius = 4;

        public static int RoundedImageView_topLeftRadius = 5;

        public static int RoundedImageView_topRightRadius = 6;

        public static int SwitchButton_sb_background = 0;

        public static int SwitchButton_sb_border_width = 1;

        public static int SwitchButton_sb_button_color = 2;

        public static int SwitchButton_sb_checked = 3;

        public static int SwitchButton_sb_checked_color = 4;

        public static int SwitchButton_sb_checkedbutton_color = 5;

        public static int SwitchButton_sb_checkline_color = 6;

        public static int SwitchButton_sb_checkline_width = 7;

        public static int SwitchButton_sb_effect_duration = 8;

        public static int SwitchButton_sb_enable_effect = 9;

        public static int SwitchButton_sb_shadow_color = 10;

        public static int SwitchButton_sb_shadow_effect = 11;

        public static int SwitchButton_sb_shadow_offset = 12;

        public static int SwitchButton_sb_shadow_radius = 13;

        public static int SwitchButton_sb_show_indicator = 14;

        public static int SwitchButton_sb_uncheck_color = 15;

        public static int SwitchButton_sb_uncheckbutton_color = 16;

        public static int SwitchButton_sb_uncheckcircle_color = 17;

        public static int SwitchButton_sb_uncheckcircle_radius = 18;

        public static int SwitchButton_sb_uncheckcircle_width = 19;

        public static int[] RoundedImageView = new int[]{
                2130903116,
                2130903119,
                2130903121,
                2130903122,
                2130903207,
                2130903630,
                2130903631
        };

        public static int[] SwitchButton = new int[]{
                2130903510,
                2130903511,
                2130903512,
                2130903513,
                2130903514,
                2130903515,
                2130903516,
                2130903517,
                2130903518,
                2130903519,
                2130903520,
                2130903521,
                2130903522,
                2130903523,
                2130903524,
                2130903525,
                2130903526,
                2130903527,
                2130903528,
                2130903529
        };

        private styleable() {
        }
    }
}
