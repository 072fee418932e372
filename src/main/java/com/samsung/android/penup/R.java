package com.samsung.android.penup;

public final class R {
    private R() {
        // do nothing
    }

    public static final class drawable {
        public static final int btn_post_download_default = 0x7f070073;
        public static final int btn_post_download_off = 0x7f070074;
        public static final int btn_tag_normal = 0x7f070075;
        public static final int dropdown_add_icon_nor = 0x7f0700c1;
        public static final int ic_post_wallpaper = 0x7f07018e;

        private drawable() {
            // do nothing
        }
    }

    public static final class string {
        public static final int collection_list_add_collection_hint = 0x7f0d006d;
        public static final int collection_list_add_collection_title = 0x7f0d006e;
        public static final int dialog_cancel = 0x7f0d00ac;
        public static final int dialog_confirm = 0x7f0d00ad;
        public static final int dialog_submit = 0x7f0d00ae;
        public static final int post_artwork_add_tags_in_your_description = 0x7f0d020f;
        public static final int post_artwork_collection_ = 0x7f0d0210;
        public static final int post_artwork_edit_description = 0x7f0d0211;
        public static final int post_artwork_edit_title = 0x7f0d0212;
        public static final int post_artwork_wallpaper = 0x7f0d0213;
        public static final int post_dialog_main_title = 0x7f0d0214;

        private string() {
            // do nothing
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0e0001;
        public static final int AppTheme = 0x7f0e0002;
        public static final int ProgressDialog = 0x7f0e0011;

        private style() {
            // do nothing
        }
    }

}
