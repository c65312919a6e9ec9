package com.ibm.rmi.iiop;

import com.ibm.rmi.util.PartnerVersionUtil;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.zone.ZoneOffsetTransitionRule;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Used where the runtime's time zones are sun.util.calendar.ZoneInfo
 * objects. Partners of this broker before release 1.4 cannot load that
 * class, so a zone written to them is sent as a SimpleTimeZone with the same
 * id, raw offset and current daylight saving rule. Every other value, and
 * every value for other partners, is written as it is.
 */
final class WriteZoneInfoTransformer extends WriteValueTransformerStrategy {

    static final WriteValueTransformerStrategy INSTANCE = new WriteZoneInfoTransformer();

    private static final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    private final Class zoneInfoClass;

    private WriteZoneInfoTransformer() {
        Class c = null;
        try {
            // Looked up by name. If it is absent, the field stays null and no value's class ever
            // equals it.
            c = Class.forName("sun.util.calendar.ZoneInfo");
        } catch (ClassNotFoundException e) {
            // only chosen when the class loads
        }
        zoneInfoClass = c;
    }

    Serializable transformValue(Serializable value, short partnerMajor) {
        // Only the exact class is replaced, not subclasses. A partner major of 0 also leaves the
        // value as is.
        if (value == null || value.getClass() != zoneInfoClass
                || partnerMajor == 0
                || PartnerVersionUtil.isORB14OrGreater(partnerMajor, (short) 0)) {
            return value;
        }
        return toSimpleTimeZone((TimeZone) value);
    }

    private static SimpleTimeZone toSimpleTimeZone(TimeZone zone) {
        List<ZoneOffsetTransitionRule> rules = zone.toZoneId().getRules().getTransitionRules();
        // Without exactly two transition rules, for example with no daylight saving, only the raw
        // offset and id are kept.
        if (rules.size() != 2) {
            return new SimpleTimeZone(zone.getRawOffset(), zone.getID());
        }
        ZoneOffsetTransitionRule start = rules.get(0);
        ZoneOffsetTransitionRule end = rules.get(1);
        // The rules may come in either order; the start rule is the one whose offset goes up.
        if (start.getOffsetAfter().getTotalSeconds() < start.getOffsetBefore().getTotalSeconds()) {
            start = rules.get(1);
            end = rules.get(0);
        }
        int[] s = ruleFields(start);
        int[] e = ruleFields(end);
        // Savings in milliseconds, for example (7200 - 3600) seconds gives 3600000.
        int savings = (start.getOffsetAfter().getTotalSeconds()
                - start.getStandardOffset().getTotalSeconds()) * 1000;
        return new SimpleTimeZone(zone.getRawOffset(), zone.getID(),
                s[0], s[1], s[2], s[3], s[4], e[0], e[1], e[2], e[3], e[4], savings);
    }

    /**
     * The month, day, day of week, time and time mode of a transition rule
     * in the form SimpleTimeZone takes them.
     */
    private static int[] ruleFields(ZoneOffsetTransitionRule rule) {
        int day = rule.getDayOfMonthIndicator();
        DayOfWeek dow = rule.getDayOfWeek();
        int dayOfWeek;
        if (dow == null) {
            dayOfWeek = 0;                        // exact day of month
        } else if (day > 0) {
            // java.time counts Monday 1 to Sunday 7, while SimpleTimeZone uses Calendar's Sunday 1
            // to Saturday 7: SUNDAY gives 7 % 7 + 1 = 1. The negative sign means on or after day.
            dayOfWeek = -(dow.getValue() % 7 + 1); // day of week on or after day
        } else {
            // Any negative indicator is taken as the last such weekday of the month.
            dayOfWeek = dow.getValue() % 7 + 1;    // last day of week in the month
            day = -1;
        }
        int time = rule.getLocalTime().toSecondOfDay() * 1000;
        if (rule.isMidnightEndOfDay()) {
            // A 24:00 transition has local time 00:00, so it is given as 86400000 ms instead.
            time = MILLIS_PER_DAY;
        }
        int mode;
        switch (rule.getTimeDefinition()) {
            case UTC:
                mode = SimpleTimeZone.UTC_TIME;
                break;
            case STANDARD:
                mode = SimpleTimeZone.STANDARD_TIME;
                break;
            default:
                mode = SimpleTimeZone.WALL_TIME;
        }
        // SimpleTimeZone months are 0-based: MARCH (3) becomes 2.
        return new int[] { rule.getMonth().getValue() - 1, day, dayOfWeek, time, mode };
    }
}
