/*
 * Five warning levels, declared from NONE through BASIC, YELLOW and ORANGE to RED.
 */
package app.widget;

public enum WarningLevel {
    NONE,
    BASIC,
    YELLOW,
    ORANGE,
    RED
}
