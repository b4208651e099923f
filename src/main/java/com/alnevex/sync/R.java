package com.alnevex.sync;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name              = 0x7f090003;
        public static int sync_notification_channel       = 0x7f090058;
        public static int sync_notification_channel_desc  = 0x7f090059;
        public static int sync_notification_text          = 0x7f09005a;
        public static int notification_action_send        = 0x7f09004c;
        public static int send_clip_empty                 = 0x7f090052;
        public static int send_clip_sent                  = 0x7f090053;
        public static int share_not_paired_toast          = 0x7f090054;
        public static int accessibility_service_description = 0x7f090000;
        public static int accessibility_service_label        = 0x7f090001;
        public static int unpaired_status                 = 0x7f09005f;
        public static int share_sent_toast               = 0x7f090055;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class style {
        private style() {}
        public static int Theme_Alnevex                = 0x7f0a0008;
        public static int Theme_Alnevex_HeadlessTransparent = 0x7f0a0009;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules              = 0x7f0c0001;
        public static int data_extraction_rules     = 0x7f0c0002;
        public static int accessibility_service_config = 0x7f0c0000;
    }
}
