/*
 * Declares an empty abstract class with no members or behavior.
 */
package net.melbetro.plugin.emapush;

public abstract class EmptyMarkerQ0 {

}
