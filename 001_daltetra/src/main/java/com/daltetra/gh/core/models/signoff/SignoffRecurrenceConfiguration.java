/*
 * Holds a recurrence setting for signoffs: an on/off flag, a period split into day, week, month
 * and year counts, and a reload flag. The defaults are off, zero counts and no reload. Settings
 * can be handed to a visitor, and equality compares all six fields. Two settings with the same
 * values are therefore interchangeable as map keys.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.visitors.ISignoffRecurrenceConfigurationVisitor;

import java.util.Objects;

public class SignoffRecurrenceConfiguration {
    public boolean activated = false;
    public int days = 0;
    public int weeks = 0;
    public int months = 0;
    public int years = 0;
    public boolean reloadConf = false;

    /**
     * Stores the counts without checks, so negative or all-zero periods are accepted.
     */
    public static SignoffRecurrenceConfiguration build(boolean activated, int days, int weeks, int months, int years, boolean reloadConf) {
        SignoffRecurrenceConfiguration o = new SignoffRecurrenceConfiguration();
        o.activated = activated;
        o.days = days;
        o.weeks = weeks;
        o.months = months;
        o.years = years;
        o.reloadConf = reloadConf;
        return o;
    }

    /**
     * The visitor receives this object only, with no walk into nested objects.
     */
    public void accept(ISignoffRecurrenceConfigurationVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SignoffRecurrenceConfiguration that = (SignoffRecurrenceConfiguration) o;
        return activated == that.activated
            && days == that.days
            && weeks == that.weeks
            && months == that.months
            && years == that.years
            && reloadConf == that.reloadConf;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            activated,
            days,
            weeks,
            months,
            years,
            reloadConf);
    }
}
