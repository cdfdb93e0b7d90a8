package com.dradania.casiolib.gts;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method, field or parameter whose time value is a time that does not depend on the clock
 * in use: a plain date, calendar or zone built from a given value (UTC, GMT offset or zone id). It
 * only documents the source of the value; nothing reads it at run time.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface UseCommonTime {
}
