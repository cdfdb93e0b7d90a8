package com.dradania.casiolib.airdata.dstinfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The preset DST data in the assets: rule 1 London (UTC changes), rule 3 Sydney (over the new year), a Ramadan period on rule 1. */
@RunWith(RobolectricTestRunner.class)
public class DstRulesTest {

    private static final DeviceType DEVICE = DeviceType.GPW_2000;

    private static long utc(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    private static CityInfo city(DstInfo info, String name) {
        for (CityInfo city : info.getCityInfoList()) {
            if (name.equals(city.getCity())) {
                return city;
            }
        }
        throw new AssertionError(name);
    }

    /** DST inside and outside each city's period, London's change at 01:00 UTC on the last Sunday of March. */
    @Test
    public void citiesAreInDstOnlyWithinTheirRulePeriod() {
        DstInfo info = CasioLib.getInstance().getAirData().getDstInfo();
        DstRules rules = info.getDstRules();
        CityInfo london = city(info, "LONDON");
        assertTrue(rules.isSummerTime(london, DEVICE, utc(2030, 7, 15, 12, 0)));
        assertFalse(rules.isSummerTime(london, DEVICE, utc(2030, 1, 15, 12, 0)));
        assertFalse(rules.isSummerTime(london, DEVICE, utc(2030, 3, 31, 0, 59)));
        assertTrue(rules.isSummerTime(london, DEVICE, utc(2030, 3, 31, 1, 1)));

        CityInfo sydney = city(info, "SYDNEY");
        assertTrue(rules.isSummerTime(sydney, DEVICE, utc(2030, 1, 15, 12, 0)));
        assertFalse(rules.isSummerTime(sydney, DEVICE, utc(2030, 7, 15, 12, 0)));
    }

    /** The Ramadan period of 1-30 June 2030 on rule 1 turns London's DST off within it only. */
    @Test
    public void ramadanTurnsDstOffWithinItsPeriod() {
        DstInfo info = CasioLib.getInstance().getAirData().getDstInfo();
        CityInfo london = city(info, "LONDON");
        assertTrue(info.getDstRamadan().isRamadan(1, TimeZone.getTimeZone("UTC"), utc(2030, 6, 15, 12, 0), 0));
        assertFalse(info.getDstRules().isSummerTime(london, DEVICE, utc(2030, 6, 15, 12, 0)));
        assertTrue(info.getDstRules().isSummerTime(london, DEVICE, utc(2030, 6, 30, 12, 0)));
        assertTrue(info.getDstRules().isSummerTime(london, DEVICE, utc(2030, 5, 31, 12, 0)));
    }
}
