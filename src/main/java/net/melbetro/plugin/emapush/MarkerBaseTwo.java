/*
 * An abstract class with an empty body and no members.
 */
package net.melbetro.plugin.emapush;

public abstract class MarkerBaseTwo {
}
