package net.melbetro.plugin.emapush;

/**
 * The states of an alert, as its "state" field and updateAlertState name them.
 */
public enum AlertState {
    New,
    Started
}
