/*
 * Holds one blocked-address row stored by Sugar ORM in the black_list table: the time it was
 * added, a contact id and an email. The two @Ignore fields are not stored; timestampFormatted
 * caches the HH:mm text built by justTime, and timeSeparatorStyle turns a millisecond time into a
 * relative label for list separators.
 */
package com.elvotra.siju;

import android.content.Context;
import android.text.TextUtils;

import com.elvotra.siju.nauta.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@com.orm.dsl.Table(name = "black_list")
public class BlackListEntry extends com.orm.SugarRecord {
    Long dateTime;
    Long idContact;
    String email;
    /**
     * Filled on the first successful getTimeCreated call and reused after that.
     */
    @com.orm.dsl.Ignore private String timestampFormatted;
    @com.orm.dsl.Ignore private String timestampDateSeparatorFormatted;


    public BlackListEntry() {
    }

    public BlackListEntry(Long dateTime, Long idContact,  String email) {
        this.dateTime = dateTime;
        this.idContact = idContact;
        this.email = email;
    }

    /**
     * Formats with the device's default locale and time zone. A null time throws when it is
     * unboxed, and the catch turns any failure into an empty string.
     */
    private String justTime(Long time) {
        try {
            final Timestamp stamp = new Timestamp(time);
            final Date date = new Date(stamp.getTime());
            // "HH" is the 24-hour clock, so 13:05 and 01:05 show as "13:05" and
            // "01:05".
            return new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(date);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public Long getDate() {
        return dateTime;
    }

    public String getEmail() {
        return email;
    }

    public String getTimeCreated() {
        // An empty cached value counts as not cached, so a failed format is tried again on every
        // call.
        if (!TextUtils.isEmpty(timestampFormatted)) {
            return timestampFormatted;
        }
        timestampFormatted = justTime(dateTime);
        return timestampFormatted;
    }

    public void setDate(Long date) {
        this.dateTime = date;
    }

    public void setEmail(String email){this.email=email;}



    /**
     * Same day and hour gives minutes ago, e.g. 10:20 seen at 10:23 gives "Hace 3 minutos". Same
     * day gives "A las HH:mm", the previous day of the same year gives the yesterday string, and
     * anything else gives d/MM/yy. A null context skips the same-day branch.
     */
    String timeSeparatorStyle(long time,  Context context) {
        // Any failure while formatting ends in the catch below, which returns an empty string.
        try {
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            java.util.Calendar calendarNow = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendarNow.setTimeInMillis(System.currentTimeMillis());
            // Both YEAR and DAY_OF_YEAR must match, because day numbers repeat every year.
            if (calendar.get(calendar.YEAR) == calendarNow.get(calendar.YEAR) && calendar.get(calendar.DAY_OF_YEAR) == calendarNow.get(calendar.DAY_OF_YEAR)) {
                if (context != null) {
                    if (calendar.get(java.util.Calendar.HOUR_OF_DAY) == calendarNow.get(java.util.Calendar.HOUR_OF_DAY)) {
                        // Only the minute fields are subtracted, which is enough because the hours
                        // were checked equal just above; 10:20 seen at 10:20 gives 0 and "Menos de
                        // un minuto".
                        int minutes = calendarNow.get(calendar.MINUTE) - calendar.get(calendar.MINUTE);

                        if (minutes <= 1) {
                            return minutes < 1 ? "Menos de un minuto" : "Un minuto";
                        }
                        return "Hace " + minutes + " minutos";
                    }
                    return "A las " + justTime(time);
                }
            }
            // Day numbers are compared within one year, so 31 December seen on 1 January does not
            // match here and falls to the d/MM/yy branch.
            if (calendar.get(java.util.Calendar.YEAR) == calendarNow.get(java.util.Calendar.YEAR) && calendar.get(java.util.Calendar.DAY_OF_YEAR) + 1 == calendarNow.get(java.util.Calendar.DAY_OF_YEAR)) {
                return context.getString(R.string.yesterday);
            }

            final Timestamp stamp = new Timestamp(time);
            final Date date = new Date(stamp.getTime());

            // The day is unpadded, the month is padded to two digits and the year has two digits.
            return new SimpleDateFormat("d/MM/yy", Locale.getDefault())
                    .format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
