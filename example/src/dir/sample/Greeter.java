/*
 * Formats a greeting; the other two methods do nothing.
 */
package sample;

public class Greeter {
    public String greet(String name, int times) {
        // For example greet("world", 3) returns "hello world x3".
        return "hello " + name + " x" + times;
    }

    public void reset() {
    }

    public void quiet() {
    }
}
