package com.dradania.casiolib.gts;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method, field or parameter whose time value is the device's own clock and zone, as the
 * user or the network set them, without GTS correction. It only documents the source of the value;
 * nothing reads it at run time.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface UseDeviceTime {
}
