/*
 * Stand-in for the player's JavaTV xlet context. The library only hands it on, so it has no
 * members.
 */
package javax.tv.xlet;

public interface XletContext {
}
