/*
 * Names the feedback table and its columns, which DBHelper uses to build its CREATE statement,
 * projections and selections. FeedbackEntry inherits _ID from BaseColumns, and DBHelper declares
 * it as the INTEGER PRIMARY KEY.
 */
package com.garritro.feedback.db;

import android.provider.BaseColumns;

public class DBContract {
    public DBContract(){}

    public static abstract class FeedbackEntry implements BaseColumns {
        public static final String TABLE_NAME = "feedback";
        /**
         * A text column separate from _ID that DBHelper.setServerId overwrites, while DBHelper's
         * lookups by int id all match _ID instead.
         */
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_APP = "app";
        public static final String COLUMN_NAME_USER_EMAIL = "user_email";
        public static final String COLUMN_NAME_USER_LANGUAGE = "user_language";
        public static final String COLUMN_NAME_DEVICE = "device";
        public static final String COLUMN_NAME_OS_TYPE = "os_type";
        public static final String COLUMN_NAME_OS_VERSION = "os_version";
        public static final String COLUMN_NAME_START_TIME = "start_time";
        public static final String COLUMN_NAME_END_TIME = "end_time";
        public static final String COLUMN_NAME_CUSTOM_KEYS = "custom_keys";
        public static final String COLUMN_NAME_FILEPATH = "filepath";
        public static final String COLUMN_NAME_UPLOADED = "uploaded";
    }
}
