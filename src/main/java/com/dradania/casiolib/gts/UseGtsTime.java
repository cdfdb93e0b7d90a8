package com.dradania.casiolib.gts;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method, field or parameter whose time value is the corrected time of Global Time Sync
 * (TimeCorrectInfo): NTP or GPS time while one is held, else the device time. It only documents
 * the source of the value; nothing reads it at run time.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface UseGtsTime {
}
