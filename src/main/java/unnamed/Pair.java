/*
 * Mutable holder for two ints; the no-argument constructor leaves both at zero.
 */
package unnamed;

public final class Pair {
     public int first, second;

    public Pair() {

    }

    public Pair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
