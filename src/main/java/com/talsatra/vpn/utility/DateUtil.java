package com.talsatra.vpn.utility;

import java.util.Date;

/**
 * Whole seconds since the epoch; integer division drops the millisecond remainder.
 */
public class DateUtil {

    // get current epoch time
    public static int getEpochTime() { return (int) ( new Date().getTime() / 1000 ); };
}
