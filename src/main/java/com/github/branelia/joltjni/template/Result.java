/*
 * Wraps a native outcome that holds either a value or an error message. Each public query reads
 * this object's native address with va() and passes it to a protected abstract hook, so subclasses
 * bind the queries to the native calls for their type while the address handling stays in one
 * place.
 */
package com.github.branelia.joltjni.template;

import com.github.branelia.joltjni.JoltPhysicsObject;
import com.github.branelia.joltjni.readonly.ConstJoltPhysicsObject;

/**
 * Java API to Jolt Physics' Result template: either a value or an error
 * message.
 * <p>
 * NOTE: the template parameter type <code>T</code> must match the Jolt type.
 */
abstract public class Result<T extends ConstJoltPhysicsObject>
        extends JoltPhysicsObject {
    // *************************************************************************
    // constructors

    /**
     * Protected constructor
     */
    protected Result() {
    }
    // *************************************************************************
    // new methods exposed

    /**
     * Retrieve the Result value.
     *
     * @return the Result value
     */
    abstract public T get();

    /**
     * Read the error message, if any.
     *
     * @return the error message
     */
    public String getError() {
        // getError, hasError and isValid share one pattern: fetch this object's address, then
        // delegate to the subclass hook with it.
        return getError(va());
    }

    /**
     * Test whether this Result contains an error message.
     *
     * @return true if it contains an error message, otherwise false
     */
    public boolean hasError() {
        return hasError(va());
    }

    /**
     * Test whether this {@code Result} contains a valid object.
     *
     * @return true if it contains a valid object, otherwise false
     */
    public boolean isValid() {
        return isValid(va());
    }
    // *************************************************************************
    // protected methods

    protected abstract String getError(long resultVa);

    protected abstract boolean hasError(long resultVa);

    /**
     * The three hooks receive an address rather than reading it themselves, so each subclass
     * implements them as thin bindings to native calls.
     */
    protected abstract boolean isValid(long resultVa);
}
