// Stand-in for the maker's native meeting-client SDK and its conference bridge: helpers of the
// SDK's API.
package com.telvovia.meetingclient.jni;

import android.content.Context;

import com.telvovia.commonlib.utils.TextUtils;

import java.util.Locale;

public final class JniApi {
    private JniApi() {
    }

    public static final class Utils {
        private Utils() {
        }

        /**
         * Turns a bridge's leave-reason description (words in snake, kebab or camel case) into a
         * sentence: "MODERATOR_ENDED_MEETING" and "moderatorEndedMeeting" both give "Moderator
         * ended meeting.". Null for an empty description.
         */
        public static String leaveReasonToUserFriendlyText(Context context, String description) {
            if (TextUtils.isEmpty(description) || description.trim().isEmpty()) {
                return null;
            }
            final Locale locale = context.getResources().getConfiguration().getLocales().get(0);
            final String words = description.trim()
                    .replaceAll("([a-z0-9])([A-Z])", "$1 $2")
                    .replaceAll("[_\\-.\\s]+", " ")
                    .trim()
                    .toLowerCase(locale);
            if (words.isEmpty()) {
                return null;
            }
            return words.substring(0, 1).toUpperCase(locale) + words.substring(1) + ".";
        }
    }
}
