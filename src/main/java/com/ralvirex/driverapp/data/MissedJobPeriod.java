/*
 * Accumulates missed jobs for one period in three kinds, no job, recover and reject, each with a
 * count and a total. Periods merge with add, getJobCount sums the three counts, and ordering is by
 * date; the date comes from the constructor or, while null, is parsed from hour by calcDate before
 * any date read.
 */
package com.ralvirex.driverapp.data;

import com.ralvirex.driverapp.util.UtilMethods;

import java.io.Serializable;
import java.util.Calendar;

public class MissedJobPeriod implements Comparable<MissedJobPeriod>, Serializable {

  private static final long serialVersionUID = 6392101743541347002L;
  private Calendar date;
  private String hour;
  private int rejectTotal;
  private int recoverTotal;
  private int noJobTotal;
  private int noJobCount;
  private int recoverCount;
  private int rejectCount;


  /**
   * Clones the argument so the caller's Calendar can change without moving this period; a null
   * argument throws.
   */
  public MissedJobPeriod(Calendar date) {
    this.date = (Calendar) date.clone();
  }

  public int getRecoverTotal() {
    return recoverTotal;
  }

  public int getNoJobTotal() {
    return noJobTotal;
  }

  public int getRejectTotal() {
    return rejectTotal;
  }

  /**
   * Example: 2 no-job, 1 recover and 3 reject counts give 6; totals are not included.
   */
  public int getJobCount() {
    return getNoJobCount() + getRecoverJobCount() + getRejectJobCount();
  }

  public int getHourOfDay() {
    calcDate();
    return date.get(Calendar.HOUR_OF_DAY);
  }

  public int getNoJobCount() {
    return noJobCount;
  }

  public int getRecoverJobCount() {
    return recoverCount;
  }

  public int getRejectJobCount() {
    return rejectCount;
  }

  /**
   * Returns a copy of the date so the stored value cannot be mutated through the result.
   */
  public Calendar getDate() {
    calcDate();
    return (Calendar) date.clone();
  }

  public int getDayOfWeek(){
    calcDate();
    return date.get(Calendar.DAY_OF_WEEK);
  }

  public int getDayOfMonth(){
    calcDate();
    return date.get(Calendar.DAY_OF_MONTH);
  }

  /**
   * Once a date is set, later calls skip parsing.
   */
  private void calcDate() {
    if (date == null) {
      date = UtilMethods.parseDate(hour);
    }
  }

  /**
   * Sums all three counts and totals into this period; date and hour are left as they were, and
   * int sums wrap on overflow.
   */
  public void add(MissedJobPeriod missedJobPeriod) {
    noJobCount += missedJobPeriod.getNoJobCount();
    recoverCount += missedJobPeriod.getRecoverJobCount();
    rejectCount += missedJobPeriod.getRejectJobCount();
    noJobTotal += missedJobPeriod.getNoJobTotal();
    recoverTotal += missedJobPeriod.getRecoverTotal();
    rejectTotal += missedJobPeriod.getRejectTotal();
  }



  @Override
  public int compareTo(MissedJobPeriod another) {
    // Only dates are compared, so equal dates give 0 even when the counts differ.
    return getDate().compareTo(another.getDate());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof MissedJobPeriod)) return false;

    MissedJobPeriod missedJobPeriod = (MissedJobPeriod) o;
    boolean result = true;
    Calendar date = getDate();
    Calendar otherDate = missedJobPeriod.getDate();

    result = noJobCount == missedJobPeriod.noJobCount;
    if (!result) return false;
    result = recoverCount == missedJobPeriod.recoverCount;
    if (!result) return false;
    result = rejectCount == missedJobPeriod.rejectCount;
    if (!result) return false;
    result = noJobTotal == missedJobPeriod.noJobTotal;
    if (!result) return false;
    result = recoverTotal == missedJobPeriod.recoverTotal;
    if (!result) return false;
    result = rejectTotal == missedJobPeriod.rejectTotal;
    if (!result) return false;
    // All six numeric fields must match before the dates are compared.
    result = (date != null) ? date.equals(otherDate) : otherDate == null;

    return result;
  }

  @Override
  public int hashCode() {
    int result = noJobCount;
    result = 31 * result + recoverCount;
    result = 31 * result + rejectCount;
    result = 31 * result + noJobTotal;
    result = 31 * result + recoverTotal;
    result = 31 * result + rejectTotal;
    // Uses getDate so a date parsed from hour takes part, as it does in equals.
    Calendar date = getDate();
    result = 31 * result + (date != null ? date.hashCode() : 0);
    return result;
  }

  public enum Type {
    Day,
    Hour
  }
}
