/*
 * Stand-in for the Jolt JNI binding: the outcome of creating a shape from settings, a shape or an
 * error message.
 */
package com.github.branelia.joltjni;

public class ShapeResult {
    private final Shape shape;
    private final String error;

    private ShapeResult(Shape shape, String error) {
        this.shape = shape;
        this.error = error;
    }

    static ShapeResult of(Shape shape) {
        return new ShapeResult(shape, null);
    }

    static ShapeResult failed(String error) {
        return new ShapeResult(null, error);
    }

    public boolean hasError() {
        return error != null;
    }

    /** The error message, empty when there is none. */
    public String getError() {
        return error == null ? "" : error;
    }

    /** A reference to the created shape, or null when creation failed. */
    public ShapeRefC get() {
        return shape == null ? null : new ShapeRefC(shape);
    }

    /** The created shape, or null. */
    Shape shape() {
        return shape;
    }
}
