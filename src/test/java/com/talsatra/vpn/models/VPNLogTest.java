/*
 * Maps each VpnStatus log level to its bracketed label and hex colour for display. Warning,
 * verbose and debug share one colour, and an unknown level such as 99 falls back to the debug
 * label and colour.
 */
package com.talsatra.vpn.models;

import static org.junit.Assert.assertEquals;

import com.talsatra.vpn.models.entities.VPNLog;

import de.blinkt.openvpn.core.VpnStatus.LogLevel;

import org.junit.Test;

public class VPNLogTest {

    /**
     * Only the level is set on the entry, so label and colour must depend on nothing else.
     */
    private static void assertLevel(int level, String label, String colour) {
        VPNLog log = new VPNLog();
        log.level = level;
        assertEquals(label, log.getLevelString());
        assertEquals(colour, log.getLevelColorString());
    }

    @Test
    public void eachLevelHasItsLabelAndColour() {
        assertLevel(LogLevel.INFO.getInt(), "[INFO]", "4CD964");
        assertLevel(LogLevel.ERROR.getInt(), "[ERROR]", "ff392f");
        assertLevel(LogLevel.WARNING.getInt(), "[WARNING]", "fdb615");
        assertLevel(LogLevel.VERBOSE.getInt(), "[VERBOSE]", "fdb615");
        assertLevel(LogLevel.DEBUG.getInt(), "[DEBUG]", "fdb615");
        // 99 matches no LogLevel, which checks the fallback branch.
        assertLevel(99, "[DEBUG]", "fdb615");
    }
}
