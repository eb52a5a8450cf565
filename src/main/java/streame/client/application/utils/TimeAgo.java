/*
 * Turns a past or future timestamp into a localized relative phrase, such as a count of minutes or
 * days. formatDate unwraps a Date into milliseconds for formatTimeAgo. formatTimeAgo picks a
 * string resource by the size of the gap and wraps it with optional prefix and suffix resources,
 * all read from the context held since construction.
 */
package streame.client.application.utils;

import android.content.Context;
import android.content.res.Resources;

import java.util.Date;

import streame.client.application.R;

public class TimeAgo {

    protected Context context;

    public TimeAgo(Context context) {
        this.context = context;
    }

    public String formatDate(Date date) {
        return formatTimeAgo(date.getTime());
    }

    public String formatTimeAgo(long date) {

        // The difference is positive when the timestamp is in the past. Past and future gaps get
        // the same wording, because only the magnitude is used below.
        long diff = new Date().getTime() - date;

        String timeAgo = null;

        Resources res = context.getResources();
        String prefix = res.getString(R.string.timeAgo_prefix);
        String suffix = res.getString(R.string.timeAgo_suffix);

        // The long division runs before widening to double, so seconds is a whole number: a gap of
        // 4999 ms gives 4, not 4.999.
        double seconds = Math.abs(diff) / 1000;
        double minutes = seconds / 60;
        double hours = minutes / 60;
        double days = hours / 24;
        double years = days / 365;

        if (seconds < 5) {
            timeAgo = res.getString(R.string.timeAgo_lessThanSecond);
        } else if (seconds < 45) {
            timeAgo = res.getString(R.string.timeAgo_seconds, Math.round(seconds));
        } else if (seconds < 90) {
            timeAgo = res.getString(R.string.timeAgo_minute, 1);
        } else if (minutes < 45) {
            timeAgo = res.getString(R.string.timeAgo_minutes, Math.round(minutes));
        } else if (minutes < 90) {
            timeAgo = res.getString(R.string.timeAgo_hour, 1);
        } else if (hours < 24) {
            timeAgo = res.getString(R.string.timeAgo_hours, Math.round(hours));
        } else if (hours < 42) {
            timeAgo = res.getString(R.string.timeAgo_day, 1);
        } else if (days < 7) {
            timeAgo = res.getString(R.string.timeAgo_days, Math.round(days));
        } else if (days < 14) {
            timeAgo = res.getString(R.string.timeAgo_week, 1);
        } else if (days < 31) {
            timeAgo = res.getString(R.string.timeAgo_weeks, Math.round(days / 7));
        } else if (days < 61) {
            timeAgo = res.getString(R.string.timeAgo_month, 1);
        } else if (days < 365.25) {
            timeAgo = res.getString(R.string.timeAgo_months, Math.round(days / 30));
        } else if (years < 1.5) {
            timeAgo = res.getString(R.string.timeAgo_year, 1);
        } else {
            timeAgo = res
                    .getString(R.string.timeAgo_years, Math.round(years));
        }

        StringBuilder sb = new StringBuilder();
        // Each affix and its separating space is added only when the resource is non-empty. The
        // trim removes any remaining edge spaces.
        if (prefix != null && prefix.length() > 0) {
            sb.append(prefix).append(" ");
        }
        sb.append(timeAgo);
        if (suffix != null && suffix.length() > 0) {
            sb.append(" ").append(suffix);
        }

        return sb.toString().trim();

    }

}
