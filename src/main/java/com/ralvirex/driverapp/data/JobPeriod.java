/*
 * Accumulates job earnings for one period of time, split by payment kind: cash, card and account
 * each have a count, a total and a fare, plus an area charge. Periods are merged with add, summed
 * through getJobTotal and getJobCount, and ordered by date. The date is either cloned from the
 * constructor argument or parsed lazily from the hour string by calcDate, which every date-reading
 * method calls first.
 */
package com.ralvirex.driverapp.data;

import com.ralvirex.driverapp.util.UtilMethods;

import java.io.Serializable;
import java.util.Calendar;

public class JobPeriod implements Comparable<JobPeriod>, Serializable {

    private static final long serialVersionUID = 3968411355622954876L;
    /**
     * Never null after the constructor, since cloning a null argument throws; it is null only when
     * an instance is made without this constructor, and then hour supplies it.
     */
    private Calendar date;
    private String hour;
    private int cashTotal;
    private int cardTotal;
    private int accountTotal;
    private int cashCount;
    private int cardCount;
    private int accountCount;
    private int accountFare;
    private int cashFare;
    private int cardFare;
    private int areaCharge;

    public int getAreaCharge() {
        return areaCharge;
    }

    public int getAccountFare() {
        return accountFare;
    }

    public int getCardFare() {
        return cardFare;
    }

    public int getCashFare() {
        return cashFare;
    }

    /**
     * Cloning keeps later changes to the caller's Calendar from moving this period's date.
     */
    public JobPeriod(Calendar date) {
        this.date = (Calendar) date.clone();
    }

    public int getCashTotal() {
        return cashTotal;
    }

    public int getCardTotal() {
        return cardTotal;
    }

    public int getAccountTotal() {
        return accountTotal;
    }

    /**
     * Example: cash 1200, card 800 and account 500 give 2500; fares and the area charge are not
     * included.
     */
    public int getJobTotal() {
        return getCashTotal() + getCardTotal() + getAccountTotal();
    }

    public int getJobCount() {
        return getCashCount() + getCardCount() + getAccountCount();
    }

    public int getHourOfDay() {
        calcDate();
        return date.get(Calendar.HOUR_OF_DAY);
    }

    public int getCashCount() {
        return cashCount;
    }

    public int getCardCount() {
        return cardCount;
    }

    public int getAccountCount() {
        return accountCount;
    }

    /**
     * Returns a copy, so callers cannot shift the stored date by mutating the result.
     */
    public Calendar getDate() {
        calcDate();
        return (Calendar) date.clone();
    }

    /**
     * Uses Calendar numbering, where 1 is SUNDAY and 7 is SATURDAY.
     */
    public int getDayOfWeek(){
        calcDate();
        return date.get(Calendar.DAY_OF_WEEK);
    }

    public int getDayOfMonth(){
        calcDate();
        return date.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Parses hour only while date is null; once a date is set, later calls reuse it.
     */
    private void calcDate() {
        if (date == null) {
            date = UtilMethods.parseDate(hour);
        }
    }

    /**
     * Adds every count, total, fare and the area charge of the other period into this one; date
     * and hour stay unchanged, and int sums wrap on overflow.
     */
    public void add(JobPeriod jobPeriod) {
        cashCount += jobPeriod.getCashCount();
        cashTotal += jobPeriod.getCashTotal();
        cardCount += jobPeriod.getCardCount();
        cardTotal += jobPeriod.getCardTotal();
        accountCount += jobPeriod.getAccountCount();
        accountTotal += jobPeriod.getAccountTotal();
        accountFare += jobPeriod.getAccountFare();
        cashFare += jobPeriod.getCashFare();
        cardFare += jobPeriod.getCardFare();
        areaCharge += jobPeriod.getAreaCharge();
    }

    public String getHour() {
        return hour;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JobPeriod)) return false;

        JobPeriod jobPeriod = (JobPeriod) o;
        boolean result = true;
        Calendar date = getDate();
        Calendar otherDate = jobPeriod.getDate();

        result = cashTotal == jobPeriod.cashTotal;
        if (!result) return false;
        result = cardTotal == jobPeriod.cardTotal;
        if (!result) return false;
        result = accountTotal == jobPeriod.accountTotal;
        if (!result) return false;
        result = cashCount == jobPeriod.cashCount;
        if (!result) return false;
        result = cardCount == jobPeriod.cardCount;
        if (!result) return false;
        result = accountCount == jobPeriod.accountCount;
        if (!result) return false;
        result = cashFare == jobPeriod.getCashFare();
        if (!result) return false;
        result = cardFare == jobPeriod.getCardFare();
        if (!result) return false;
        result = accountFare == jobPeriod.getAccountFare();
        if (!result) return false;
        result = areaCharge == jobPeriod.getAreaCharge();
        if (!result) return false;
        // Dates are compared last, only after all ten numeric fields match.
        result = (date != null) ? date.equals(otherDate) : otherDate == null;

        return result;
    }

    @Override
    public int hashCode() {
        int result = cashTotal;
        result = 31 * result + cardTotal;
        result = 31 * result + accountTotal;
        result = 31 * result + cashCount;
        result = 31 * result + cardCount;
        result = 31 * result + accountCount;
        result = 31 * result + cardFare;
        result = 31 * result + cashFare;
        result = 31 * result + accountFare;
        result = 31 * result + areaCharge;
        // Goes through getDate so a lazily parsed date is included, matching what equals compares.
        Calendar date = getDate();
        result = 31 * result + (date != null ? date.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(JobPeriod another) {
        // Orders chronologically by date only, so two periods on the same date compare as 0 even
        // when their totals differ.
        return getDate().compareTo(another.getDate());
    }

    public enum Type {
        Day,
        Hour
    }
}
