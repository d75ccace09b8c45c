/*
 * Adds a step to a running total, or doubles a value on request.
 */
package sample;

public class Counter {
    public long add(long total, int step) {
        // Step widens to long before adding, so add(5, 3) gives 8.
        return total + step;
    }

    public double scale(double value, boolean twice) {
        // scale(1.5, true) gives 3.0; with false the value returns unchanged.
        return twice ? value * 2 : value;
    }
}
