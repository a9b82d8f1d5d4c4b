/*
 * Values of the online state; refresh in OnlineMonitorService only ever sets ONLINE or OFFLINE.
 */
package net.melbetro.plugin.emapush;

/**
 * The user's online state as OnlineMonitorService sees it. UNKNOWN holds until the first check.
 */
public enum OnlineState {
    ONLINE,
    OFFLINE,
    UNKNOWN
}
