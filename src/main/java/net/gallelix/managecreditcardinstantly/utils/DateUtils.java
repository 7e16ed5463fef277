/*
 * Calendar helpers that treat every time as UTC. They convert stored milliseconds, compare months,
 * clamp days, find the closing instant of a statement period and format it as a label.
 */
package net.gallelix.managecreditcardinstantly.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Dates are UTC throughout, as the month headers of the transaction list. */
public class DateUtils {
  public static Calendar toCalendar(long millis) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
    calendar.setTimeInMillis(millis);
    return calendar;
  }

  public static boolean isSameMonth(Calendar first, Calendar second) {
    return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(Calendar.MONTH) == second.get(Calendar.MONTH);
  }

  /** Sets the day of month, or the month's last day when the month is shorter. */
  public static void clampDay(Calendar calendar, int day) {
    // Day 31 in a 30-day month becomes 30, and in a 28-day February becomes 28.
    calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
  }

  /**
   * The closing instant of the statement period that holds the given time: the end of the
   * statement day in its month, or in the next month when the time is past it.
   */
  public static Calendar withDay(int day, Calendar calendar) {
    // A UTC copy, so the caller's calendar is not changed.
    Calendar closing = toCalendar(calendar.getTimeInMillis());
    closing.set(Calendar.HOUR_OF_DAY, 23);
    closing.set(Calendar.MINUTE, 59);
    closing.set(Calendar.SECOND, 59);
    closing.set(Calendar.MILLISECOND, 999);
    clampDay(closing, day);
    // A time on the statement day itself is never past 23:59:59.999, so it stays in that period.
    if (closing.before(calendar)) {
      // With day 15 and a time on the 20th, the 15th closes earlier, so the date moves to the 1st,
      // then to the next month, then to its 15th.
      closing.set(Calendar.DAY_OF_MONTH, 1);
      closing.add(Calendar.MONTH, 1);
      clampDay(closing, day);
    }
    return closing;
  }

  /** The closing date of a statement period, e.g. "Mar 15, 2026". */
  public static String formatCycleLabel(Calendar calendar) {
    SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy", Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    return formatter.format(calendar.getTime());
  }
}
