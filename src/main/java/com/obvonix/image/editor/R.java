package com.obvonix.image.editor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int fixed_x = 0x7f0100d1;
        public static final int fixed_y = 0x7f0100d2;
    }

    public static final class color {
        private color() {}

        public static final int button_text_color = 0x7f05002d;
        public static final int preview_desc_bg = 0x7f050064;
        public static final int preview_desc_text = 0x7f050065;
        public static final int toolbar_arrow = 0x7f05007e;
        public static final int ui_button_bg = 0x7f050081;
        public static final int ui_theme_bg = 0x7f050082;
        public static final int ui_theme_text_color = 0x7f050083;
    }

    public static final class dimen {
        private dimen() {}

        public static final int ui_toolbar_height = 0x7f0600aa;
    }


    public static final class drawable {
        private drawable() {}


        public static final int bg_png = 0x7f070051;
        public static final int button_blue_normal = 0x7f07005f;
        public static final int button_blue_pressed = 0x7f070060;
        public static final int ic_baseline_arrow_24 = 0x7f070063;
        public static final int ic_check_right = 0x7f07008a;
        public static final int ic_no_check_right = 0x7f07009d;
        public static final int sel_button_blue = 0x7f0700b9;
        public static final int sel_check_right = 0x7f0700ba;
        public static final int shape_crop_border = 0x7f0700d0;
    }

    public static final class id {
        private id() {}


        public static final int action_crop_10_16 = 0x7f08003f;
        public static final int action_crop_3_4 = 0x7f080040;
        public static final int action_crop_9_16 = 0x7f080041;
        public static final int back = 0x7f080064;
        public static final int btn_crop = 0x7f080075;
        public static final int btn_preview = 0x7f08007b;
        public static final int btn_save = 0x7f080080;
        public static final int btn_save_as = 0x7f080081;
        public static final int fixed_layout = 0x7f0800d6;
        public static final int img_check = 0x7f0800fb;
        public static final int item1 = 0x7f08011c;
        public static final int item2 = 0x7f08011d;
        public static final int item3 = 0x7f08011e;
        public static final int item4 = 0x7f08011f;
        public static final int item5 = 0x7f080120;
        public static final int item6 = 0x7f080121;
        public static final int layout_bg = 0x7f08012b;
        public static final int layout_button = 0x7f08012c;
        public static final int layout_move = 0x7f08012e;
        public static final int surface = 0x7f0801eb;
        public static final int text1 = 0x7f080201;
        public static final int title = 0x7f080206;
        public static final int tv_desc = 0x7f080217;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_camera_preview = 0x7f0b001f;
        public static final int activity_image_edit = 0x7f0b0023;
        public static final int camera_tool_bar = 0x7f0b002f;
        public static final int camera_ui_crop_image = 0x7f0b0030;
        public static final int camera_ui_surface_with_text = 0x7f0b0031;
    }

    public static final class menu {
        private menu() {}


        public static final int menu_image_edit = 0x7f0c0003;
    }

    public static final class string {
        private string() {}

        public static final int activity_image_edit = 0x7f10001d;
        public static final int activity_preview_image = 0x7f10001e;
        public static final int btn_camera_preview = 0x7f100030;
        public static final int btn_cancel_save = 0x7f100031;
        public static final int btn_choose_image = 0x7f100032;
        public static final int btn_dont_save = 0x7f100034;
        public static final int btn_launch_app = 0x7f100041;
        public static final int btn_refresh_gallery = 0x7f100046;
        public static final int btn_reload = 0x7f100049;
        public static final int btn_rotate_180 = 0x7f10004a;
        public static final int btn_rotate_270 = 0x7f10004b;
        public static final int btn_rotate_90 = 0x7f10004c;
        public static final int btn_rotate_mirror = 0x7f10004d;
        public static final int btn_save_now = 0x7f10004e;
        public static final int desc_preview_back = 0x7f100060;
        public static final int desc_preview_front = 0x7f100061;
        public static final int desc_takeimage_back = 0x7f100062;
        public static final int desc_takeimage_front = 0x7f100063;
        public static final int label_preview = 0x7f1000a7;
        public static final int label_take_image = 0x7f1000a8;
        public static final int load_image_error = 0x7f1000be;
        public static final int menu_cancel = 0x7f1000ca;
        public static final int menu_crop = 0x7f1000cb;
        public static final int menu_crop_10_16 = 0x7f1000cc;
        public static final int menu_crop_3_4 = 0x7f1000cd;
        public static final int menu_crop_9_16 = 0x7f1000ce;
        public static final int menu_op = 0x7f1000d8;
        public static final int menu_preview = 0x7f1000db;
        public static final int menu_save = 0x7f1000de;
        public static final int menu_save_as = 0x7f1000df;
        public static final int msg_image_changed = 0x7f100111;
        public static final int tip_crop_failed = 0x7f100144;
        public static final int tip_load_image = 0x7f10014c;
        public static final int tip_preview_failed = 0x7f100151;
        public static final int title_tip = 0x7f10016f;
    }

    public static final class style {
        private style() {}

        public static final int AppTheme = 0x7f110009;
        public static final int AppTheme_NoActionBar = 0x7f11000b;
    }

    public static final class styleable {
        private styleable() {}


        public static final int[] FixedLayout = { 0x7f0100d1, 0x7f0100d2 };

        public static final int FixedLayout_fixed_x = 0;
        public static final int FixedLayout_fixed_y = 1;
    }
}
