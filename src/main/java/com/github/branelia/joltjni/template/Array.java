/*
 * Defines a list-like view over a native array whose subclasses implement sizing, element access
 * and range erasure. The base class builds clear, empty, single-element erase, pushBack and toList
 * solely on size, resize, set, get and the range erase, so those primitives must be correct for
 * everything else to work. Elements come back as Java wrappers of type T, which has to match the
 * native element type.
 */
package com.github.branelia.joltjni.template;

import com.github.branelia.joltjni.JoltPhysicsObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Java API to Jolt Physics' Array template.
 *
 * <p>
 * NOTE: the element type {@code T} must match the Jolt type.
 */
abstract public class Array<T extends JoltPhysicsObject>
        extends JoltPhysicsObject {
    // *************************************************************************
    // constructors

    /**
     * A protected constructor.
     */
    protected Array() {
    }

    /**
     * Jolt Physics constructor used by subclasses.
     *
     * @param container (not null)
     * @param virtualAddress the virtual address of the new object (not zero)
     */
    protected Array(JoltPhysicsObject container, long virtualAddress) {
        // Wraps an existing native instance held by container instead of allocating a new one; the
        // address must not be zero.
        super(container, virtualAddress);
    }
    // *************************************************************************
    // new methods exposed

    /**
     * Report how many elements are allocated.
     *
     * @return the number of allocated elements
     */
    abstract public int capacity();

    /**
     * Empty the {@code Array}.
     */
    public void clear() {
        // Clearing is only a resize to zero elements, so it behaves exactly as the subclass's
        // resize does for that size.
        resize(0);
    }

    /**
     * Test for an empty (size == 0)
     *
     * @return true if the size of the array is 0
     */
    public boolean empty() {
        // Answers from size() alone: a size of 0 gives true, any other size, such as 3, gives
        // false.
        if (size() != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Erase the specified element of this {@code Array}.
     *
     * @param elementIndex the element index (&ge;0, &lt;size())
     */
    public void erase(int elementIndex) {
        // One element is the half-open range from elementIndex to elementIndex + 1; for example,
        // index 4 erases range 4 to 5.
        erase(elementIndex, elementIndex + 1);
    }

    /**
     * Erase a range of elements of this {@code Array}.
     *
     * @param startIndex the first element index (&ge;0, &le;size())
     * @param endIndex the last element index plus 1 (&ge;startIndex,
     * &le;size())
     */
    abstract public void erase(int startIndex, int endIndex);

    /**
     * Return the identified element.
     *
     * @param elementIndex the element index (&ge;0, &lt;size())
     * @return the element at the specified index
     */
    abstract public T get(int elementIndex);

    /**
     * Resize the array.
     *
     * @param numElements the new size (&ge;0)
     */
    abstract public void resize(int numElements);

    /**
     * Append the specified element to this {@code Array}.
     *
     * @param element the element to append
     */
    public void pushBack(T element) {
        // The old size becomes the index of the new last slot: with 3 elements the array grows to
        // 4 and set fills index 3.
        int numElements = size();
        resize(numElements + 1);
        set(numElements, element);
    }

    /**
     * Replace the specified element of this {@code Array}.
     *
     * @param elementIndex the element index (&ge;0, &lt;size())
     * @param element the replacement element
     */
    abstract public void set(int elementIndex, T element);

    /**
     * Return the number of elements.
     *
     * @return the number of elements
     */
    abstract public int size();

    /**
     * Return the elements in a new {@code List}.
     *
     * @return a new {@code List}
     */
    public List<T> toList() {
        int numElements = size();
        // Presized to the current count and filled in index order, so the list reflects the array
        // at the time of the call and does not follow later size changes.
        List<T> result = new ArrayList<>(numElements);
        for (int i = 0; i < numElements; ++i) {
            result.add(get(i));
        }

        return result;
    }
}
