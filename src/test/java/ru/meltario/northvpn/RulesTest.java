/*
 * Pins two pure helpers with plain JUnit: ConnectionFlow's choice of step from its four flags, and
 * TrafficFormatter's byte and speed text, which uses comma decimals and units of 1000.
 */
package ru.meltario.northvpn;

import static org.junit.Assert.assertEquals;
import static ru.meltario.northvpn.ConnectionFlow.Step.*;

import org.junit.Test;

public class RulesTest {
    @Test public void connectionFlowPicksStep() {
        // Consent wins over all; a session without a code resumes even with no profile; a code
        // activates when the session or the profile is missing.
        assertEquals(CONNECT, ConnectionFlow.step(true, false, false, false));
        assertEquals(RESUME, ConnectionFlow.step(false, true, false, false));
        assertEquals(RESUME, ConnectionFlow.step(false, true, true, true));
        assertEquals(ACTIVATE, ConnectionFlow.step(false, true, true, false));
        assertEquals(ACTIVATE, ConnectionFlow.step(false, false, true, true));
        assertEquals(NEED_CODE, ConnectionFlow.step(false, false, false, true));
    }

    @Test public void trafficFormatterUnitsAndDashes() {
        assertEquals("999 Б", TrafficFormatter.bytes(999));
        assertEquals("1,5 МБ", TrafficFormatter.bytes(1536000));
        // 1e15 stays in terabytes as 1000,0, and a negative total shows as 0 Б.
        assertEquals("1000,0 ТБ", TrafficFormatter.bytes(1e15));
        assertEquals("0 Б", TrafficFormatter.bytes(-5));
        // speed(current, previous, millis): 5000 bytes over 2000 ms is 2500 per second; a negative
        // previous, a shrinking counter or a zero interval give a dash.
        assertEquals("2,5 КБ/с", TrafficFormatter.speed(5000, 0, 2000));
        assertEquals("—", TrafficFormatter.speed(5, -1, 1000));
        assertEquals("—", TrafficFormatter.speed(5, 6, 1000));
        assertEquals("—", TrafficFormatter.speed(5, 0, 0));
    }
}
