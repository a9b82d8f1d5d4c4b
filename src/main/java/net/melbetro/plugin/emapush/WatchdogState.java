/*
 * The two states a watchdog ping can report; WatchdogPinger maps Armed to "WD_ARMED" and anything
 * else to "WD_NOT_ARMED".
 */
package net.melbetro.plugin.emapush;

enum WatchdogState {
    Armed,
    NotArmed
}
