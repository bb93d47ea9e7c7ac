package com.yanzhenjie.loading;

public final class R {
    private R() {}

    public static final class id {
        public static final int loading_tv_message = 2131363283;
        public static final int loading_view = 2131363284;

        private id() {}
    }

    public static final class layout {
        public static final int loading_wait_dialog = 2131559022;

        private layout() {}
    }

    public static final class string {
        public static final int loading_default_messsage = 2131823656;

        private string() {}
    }

    public static final class style {
        public static final int loadingDialog = 2131886832;
        public static final int loadingDialog_Loading = 2131886833;

        private style() {}
    }
}
