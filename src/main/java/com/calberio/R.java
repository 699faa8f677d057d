package com.calberio;

public final class R {
    public static final class string {
        public static final int error_bind_device = 2131493115;
        public static final int error_device = 2131493116;
        public static final int error_login = 2131493119;
        public static final int error_mobile = 2131493120;
        public static final int error_old_pwd = 2131493121;
        public static final int error_resetPwd = 2131493122;
        public static final int error_unbind_device = 2131493123;
        public static final int error_unknow = 2131493124;
        public static final int error_upload_file = 2131493125;
        public static final int error_user_token_overdue = 2131493126;
        public static final int error_account = 2131493114;
        public static final int error_email = 2131493117;
    }
}
