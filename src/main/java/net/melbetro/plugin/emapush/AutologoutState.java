package net.melbetro.plugin.emapush;

/**
 * AutologoutManager's states, sent to UPS by name as clientAutologoutState.
 */
enum AutologoutState {
    Unarmed,
    Armed,
    AboutToLogout
}
