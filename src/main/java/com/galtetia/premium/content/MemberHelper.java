/*
 * Date helpers for server times given as "yyyy-MM-dd HH:mm:ss" in GMT+8. One checks whether a
 * membership end time is still in the future, and the other shifts such a time by the offset
 * between two AppGlobal values.
 */
package com.galtetia.premium.content;

import com.galtetia.premium.content.global.AppGlobal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MemberHelper {

    // 是否為福利會員
    public static boolean isVIP(String membershipEndTime) {
        // A null or blank end time means no membership, checked before any parsing.
        if (membershipEndTime == null || membershipEndTime.trim().isEmpty()) {
            return false;
        }

        try {
            TimeZone twoDateTimeZone = TimeZone.getTimeZone("GMT+8");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDateFormat.setTimeZone(twoDateTimeZone);

            Calendar countNowCalendar = new GregorianCalendar();
            countNowCalendar.setTimeZone(twoDateTimeZone);

            Date targetDate = simpleDateFormat.parse(membershipEndTime.trim());

            // The comparison uses absolute instants, so the device's time zone does not matter. An
            // end time of "…12:00:00" GMT+8 stays valid until 04:00 UTC that day.
            return countNowCalendar.getTime().before(targetDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only when parsing fails, so malformed text counts as not a member.
        return false;
    }

    public static String toCurrentTimeZoneDate(String twoDateTime) {
        if (twoDateTime == null || twoDateTime.trim().isEmpty()) {
            return "";
        }

        String result = "";
        try {

            // The minutes between the two AppGlobal offsets. A result of 60 turns "… 10:00:00"
            // into "… 11:00:00".
            long differenceValue = AppGlobal.getGMTOffsetMinute() - AppGlobal.getGMTOffsetMinute(8);
            if (differenceValue == 0) {
                // Returns the input untouched, without trimming it, when no shift is needed.
                return twoDateTime;
            }

            TimeZone twoDateTimeZone = TimeZone.getTimeZone("GMT+8");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDateFormat.setTimeZone(twoDateTimeZone);

            Date targetDate = simpleDateFormat.parse(twoDateTime.trim());
            Calendar resultCalendar = new GregorianCalendar();
            resultCalendar.setTimeZone(twoDateTimeZone);
            resultCalendar.setTime(targetDate);
            resultCalendar.add(Calendar.MINUTE, (int) differenceValue);

            result = simpleDateFormat.format(resultCalendar.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // This is an empty string when the text could not be parsed.
        return result;
    }
}
