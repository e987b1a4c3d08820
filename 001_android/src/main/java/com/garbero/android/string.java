/*
 * Integer string resource ids, one constant per name, listed alphabetically rather than by value.
 * The 73 constants use each value from 0x7f060000 to 0x7f060048 exactly once. start(Context, int)
 * and startNow(Context, int) take ids of this kind and resolve them through the caller's
 * context.getString.
 */
package com.garbero.android;

public final class string {
        /**
         * app_name holds the lowest value, 0x7f060000.
         */
        public static final int app_name=0x7f060000;
        public static final int login_appIdText=0x7f060021;
        public static final int login_application_inactive=0x7f060029;
        public static final int login_emailText=0x7f06001d;
        public static final int login_failed=0x7f060025;
        public static final int login_loginButton=0x7f060022;
        public static final int login_passwordText=0x7f06001e;
        public static final int login_progress=0x7f060024;
        public static final int login_skipButton=0x7f060023;
        public static final int login_too_many_devices=0x7f060028;
        public static final int login_versionNameText=0x7f060020;
        public static final int login_versionNumberText=0x7f06001f;
        public static final int login_welcomeText=0x7f06001c;
        public static final int login_wrong_application=0x7f060027;
        public static final int login_wrong_credentials=0x7f060026;
        public static final int notification_text_login=0x7f060019;
        public static final int notification_text_prelogin=0x7f060018;
        public static final int notification_text_report=0x7f06001b;
        public static final int notification_text_update=0x7f06001a;
        public static final int notification_ticker=0x7f060016;
        public static final int notification_title=0x7f060017;
        public static final int problem_back=0x7f06003b;
        public static final int problem_cancel=0x7f060038;
        public static final int problem_hint=0x7f06003c;
        public static final int problem_instruction=0x7f060039;
        public static final int problem_postscriptum=0x7f06003d;
        public static final int problem_proceed=0x7f060037;
        public static final int problem_report=0x7f06003a;
        public static final int problem_select_app=0x7f060036;
        public static final int problem_title=0x7f060035;
        public static final int settings_credentials=0x7f060040;
        public static final int settings_credentials_email=0x7f060041;
        public static final int settings_credentials_email_summary=0x7f060042;
        public static final int settings_credentials_password=0x7f060043;
        public static final int settings_credentials_password_summary=0x7f060044;
        public static final int settings_enabled=0x7f06003e;
        public static final int settings_enabled_summary=0x7f06003f;
        public static final int settings_menu_start_service=0x7f060048;
        /**
         * test_api_key is 0x7f060001 and the test_ui_ strings follow it at 0x7f060002 to
         * 0x7f060006, in an order that differs from the declarations.
         */
        public static final int test_api_key=0x7f060001;
        public static final int test_ui_group=0x7f060003;
        public static final int test_ui_level=0x7f060005;
        public static final int test_ui_message_hint=0x7f060002;
        public static final int test_ui_report=0x7f060006;
        public static final int test_ui_type=0x7f060004;
        public static final int toast_application_inactive=0x7f060015;
        public static final int toast_cant_log=0x7f06000b;
        /**
         * The cant_run and cant_log update strings interleave by value, so an index cannot be
         * added to a base. For example, toast_cant_run_update0 + 1 is 0x7f06000d, which is
         * toast_cant_log_update0, not toast_cant_run_update1.
         */
        public static final int toast_cant_log_update0=0x7f06000d;
        public static final int toast_cant_log_update1=0x7f06000f;
        public static final int toast_cant_log_update2=0x7f060011;
        public static final int toast_cant_run=0x7f06000a;
        public static final int toast_cant_run_update0=0x7f06000c;
        public static final int toast_cant_run_update1=0x7f06000e;
        public static final int toast_cant_run_update2=0x7f060010;
        public static final int toast_email_changed=0x7f060045;
        public static final int toast_enabled_off=0x7f060047;
        public static final int toast_enabled_on=0x7f060046;
        public static final int toast_impending_login=0x7f060008;
        public static final int toast_too_many_devices=0x7f060014;
        public static final int toast_update=0x7f060009;
        public static final int toast_wrong_application=0x7f060013;
        public static final int toast_wrong_credentials=0x7f060012;
        /**
         * Several names here, such as update_changelog, update_link and problem_postscriptum, also
         * appear in the id class with different values; the class name decides which one a
         * reference means.
         */
        public static final int update_changelog=0x7f06002f;
        public static final int update_close_btn=0x7f060034;
        public static final int update_intro=0x7f06002c;
        public static final int update_link=0x7f06002e;
        public static final int update_perform_btn=0x7f060032;
        public static final int update_required_title=0x7f06002b;
        public static final int update_skip_btn=0x7f060033;
        public static final int update_title=0x7f06002a;
        public static final int update_version=0x7f06002d;
        public static final int update_warning_mandatory=0x7f060031;
        public static final int update_warning_recommended=0x7f060030;
        /**
         * view_flip_interval is 0x7f060007, among the lowest values, even though it is declared
         * last. A new constant given an existing value would make two names refer to the same
         * resource.
         */
        public static final int view_flip_interval=0x7f060007;
    }
