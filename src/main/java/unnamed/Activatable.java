/*
 * Declares one query, isActive, for objects that report whether they are active.
 */
package unnamed;

public interface Activatable {
    boolean isActive();
}
