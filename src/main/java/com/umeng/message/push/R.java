package com.umeng.message.push;

public final class R {

    private R() {
    }

    public static final class id {
        private id() {
        }


        public static final int notification_bar_image = 0x7f080186;
        public static final int u_push_notification_banner_image = 0x7f080238;
        public static final int u_push_notification_content = 0x7f080239;
        public static final int u_push_notification_icon = 0x7f08023a;
        public static final int u_push_notification_title = 0x7f08023b;
        public static final int u_push_notification_top = 0x7f08023c;
    }

    public static final class layout {
        private layout() {
        }

        public static final int upush_bar_image_notification = 0x7f0b0075;
        public static final int upush_notification_banner = 0x7f0b0076;
    }


    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f100025;
    }

}
