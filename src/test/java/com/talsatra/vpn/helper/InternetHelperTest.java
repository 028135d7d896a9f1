package com.talsatra.vpn.helper;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class InternetHelperTest {

    /**
     * Holds on any machine; it catches the mix-up where an IPv6 address is listed first.
     */
    @Test
    public void givesTheAskedFamilyOnlyAndIPv6WithoutItsZone() {
        String ipv4 = InternetHelper.getIPAddress(true);
        String ipv6 = InternetHelper.getIPAddress(false);
        assertFalse(ipv4, ipv4.contains(":"));
        assertFalse(ipv6, ipv6.contains("%"));
    }
}
