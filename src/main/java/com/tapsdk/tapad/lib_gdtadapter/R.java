package com.tapsdk.tapad.lib_gdtadapter;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int slide_right_in = 0x7f01004a;
        public static int slide_up = 0x7f01004b;

        private anim() {
        }
    }

    public static final class drawable {
        public static int gdt_ic_express_pause = 0x7f07006e;
        public static int gdt_ic_express_play = 0x7f07006f;
        public static int tapad_banner_extreme_fallback = 0x7f0700d5;
        public static int tapad_bubble_default = 0x7f0700d6;
        public static int tapad_default_lava = 0x7f0700d7;
        public static int tapad_dirichlet_ic_back = 0x7f0700d8;
        public static int tapad_dirichlet_ic_close = 0x7f0700d9;
        public static int tapad_feed_extreme_fallback = 0x7f0700da;
        public static int tapad_ic_close = 0x7f0700db;
        public static int tapad_notification_button = 0x7f0700dc;
        public static int tapad_progress_horizontal_green = 0x7f0700dd;
        public static int tapad_webview_downloading_icon = 0x7f0700de;
        public static int tapad_webview_downloading_pause_icon = 0x7f0700df;

        private drawable() {
        }
    }

    public static final class id {
        public static int download_close_icon = 0x7f090099;
        public static int download_file_name_text = 0x7f09009a;
        public static int download_file_size_text = 0x7f09009b;
        public static int download_progress = 0x7f09009c;
        public static int download_state_icon = 0x7f09009d;
        public static int tapad_dirichlet_breathing_animator_tag = 0x7f09019d;
        public static int tapad_dirichlet_core_action_tag = 0x7f09019e;
        public static int tapad_dirichlet_debug_key_tag = 0x7f09019f;
        public static int tapad_dirichlet_drawable_left_padding_tag = 0x7f0901a0;
        public static int tapad_dirichlet_drawable_left_size_tag = 0x7f0901a1;
        public static int tapad_dirichlet_drawable_left_tag = 0x7f0901a2;
        public static int tapad_dirichlet_inline_surface_host_tag = 0x7f0901a3;
        public static int tapad_dirichlet_named_animation_tag = 0x7f0901a4;
        public static int tapad_dirichlet_playable_webview_binding_tag = 0x7f0901a5;
        public static int tapad_dirichlet_provider_action_callback_tag = 0x7f0901a6;
        public static int tapad_dirichlet_provider_action_role_tag = 0x7f0901a7;
        public static int tapad_dirichlet_provider_action_slot_tag = 0x7f0901a8;
        public static int tapad_dirichlet_provider_attribution_slot_tag = 0x7f0901a9;
        public static int tapad_dirichlet_provider_media_slot_tag = 0x7f0901aa;
        public static int tapad_dirichlet_transition_motion_tag = 0x7f0901ab;
        public static int tapad_dirichlet_view_id_tag = 0x7f0901ac;
        public static int tapad_notification_action = 0x7f0901ad;
        public static int tapad_notification_cancel = 0x7f0901ae;
        public static int tapad_notification_content = 0x7f0901af;
        public static int tapad_notification_icon = 0x7f0901b0;
        public static int tapad_notification_progress = 0x7f0901b1;
        public static int tapad_notification_progress_text = 0x7f0901b2;
        public static int tapad_notification_sub_content = 0x7f0901b3;
        public static int tapad_notification_title = 0x7f0901b4;

        private id() {
        }
    }

    public static final class integer {
        public static int min_screen_width_bucket = 0x7f0a0004;

        private integer() {
        }
    }

    public static final class layout {
        public static int tapad_install_foward = 0x7f0c0064;
        public static int tapad_notification_content = 0x7f0c0065;
        public static int tapad_webview_bottom_downloading = 0x7f0c0066;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int tapad_btn_cancel = 0x7f10008e;
        public static int tapad_btn_continue = 0x7f10008f;
        public static int tapad_btn_install = 0x7f100090;
        public static int tapad_dirichlet_download_complete = 0x7f100091;
        public static int tapad_dirichlet_download_error = 0x7f100092;
        public static int tapad_dirichlet_download_paused = 0x7f100093;
        public static int tapad_download_complete = 0x7f100094;
        public static int tapad_download_error = 0x7f100095;
        public static int tapad_download_last_duration = 0x7f100096;
        public static int tapad_download_paused = 0x7f100097;
        public static int tapad_download_preparing = 0x7f100098;
        public static int tapad_huawei_identifier_hiad_str_2 = 0x7f100099;
        public static int tapad_huawei_identifier_hiad_str_3 = 0x7f10009a;
        public static int tapad_str_seconds = 0x7f10009b;

        private string() {
        }
    }

    public static final class style {
        public static int DialogAnimationRight = 0x7f1100ab;
        public static int DialogAnimationUp = 0x7f1100ac;
        public static int DialogFullScreen = 0x7f1100ad;
        public static int tapad_dirichlet_full_screen_dialog = 0x7f1101aa;
        public static int tapad_dirichlet_translucent_ad_activity = 0x7f1101ab;
        public static int tapad_download_progress_green = 0x7f1101ac;

        private style() {
        }
    }

    public static final class xml {
        public static int gdt_file_path = 0x7f130004;

        private xml() {
        }
    }
}
