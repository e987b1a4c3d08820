/*
 * Integer view ids, one constant per name. The 35 constants use each value from 0x7f080000 to
 * 0x7f080022 exactly once, so no two names share an id. Declaration order does not follow value
 * order, so code must refer to the names and not to positions or offsets.
 */
package com.garbero.android;

public final class id {
        /**
         * Declared first, but it holds the lowest value only by coincidence of numbering; the rest
         * are listed alphabetically.
         */
        public static final int garbero_title=0x7f080000;
        public static final int application=0x7f080001;
        public static final int back_btn=0x7f08000c;
        public static final int email_edit=0x7f080002;
        public static final int login_btn=0x7f080005;
        public static final int message_edit=0x7f080009;
        public static final int password_edit=0x7f080003;
        public static final int problem_application=0x7f080007;
        public static final int problem_postscriptum=0x7f08000a;
        /**
         * A different constant from string.problem_title, which is 0x7f060035, so code must
         * qualify the class when names repeat.
         */
        public static final int problem_title=0x7f080006;
        public static final int report_btn=0x7f08000d;
        public static final int screenshot_img=0x7f08000b;
        public static final int screenshot_scrollview=0x7f080008;
        /**
         * At 0x7f080013 it sits just before the update_ ids, which then run without gaps up to
         * 0x7f080022.
         */
        public static final int scroll_view_update=0x7f080013;
        public static final int skip_btn=0x7f080004;
        public static final int test_group_spinner=0x7f08000f;
        public static final int test_level_spinner=0x7f080011;
        /**
         * The five test_ ids hold 0x7f08000e through 0x7f080012 between them, but in the order
         * message_text, group, type, level, report.
         */
        public static final int test_message_text=0x7f08000e;
        public static final int test_report_button=0x7f080012;
        public static final int test_type_spinner=0x7f080010;
        public static final int update_changelog=0x7f08001e;
        public static final int update_changelog_label=0x7f08001c;
        public static final int update_changelog_layout=0x7f08001b;
        public static final int update_changelog_scroll=0x7f08001d;
        public static final int update_instruction_layout=0x7f080020;
        public static final int update_introText=0x7f080014;
        public static final int update_link=0x7f08001a;
        public static final int update_link_label=0x7f080019;
        public static final int update_link_layout=0x7f080018;
        public static final int update_perform_btn=0x7f080022;
        public static final int update_skip_btn=0x7f080021;
        public static final int update_version=0x7f080017;
        public static final int update_version_label=0x7f080016;
        public static final int update_version_layout=0x7f080015;
        public static final int update_warningText=0x7f08001f;
    }
