/*
 * Holds characters in a stack that accepts a push only while its size is below a capacity fixed at
 * construction, and writes itself to and rebuilds itself from an Android Parcel so its contents
 * can be saved and restored.
 */
package com.ralvirex.driverapp.view.pininput.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Stack;

public class FixedStack implements Parcelable {
    private final int maxSize;
    private final Stack<Character> stack;

    public FixedStack(int maxSize) {
        this.maxSize = maxSize;

        stack = new Stack<>();
    }

    /**
     * Reads must follow the order writeToParcel uses: the capacity int first, then the list of
     * characters.
     */
    protected FixedStack(Parcel in) {
        maxSize = in.readInt();
        stack = new Stack<>();
        in.readList(stack, Character.class.getClassLoader());
    }

    /**
     * Both branches return the same value, so callers can tell a dropped push only by checking
     * size(); for example, with maxSize 4 and four characters held, a fifth push is not stored.
     */
    public Character push(Character value) {
        return maxSize > stack.size() ? stack.push(value) : value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxSize);
        dest.writeList(stack);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FixedStack> CREATOR = new Creator<FixedStack>() {
        @Override
        public FixedStack createFromParcel(Parcel in) {
            return new FixedStack(in);
        }

        @Override
        public FixedStack[] newArray(int size) {
            return new FixedStack[size];
        }
    };

    public void clear() {
        stack.clear();
    }

    public int size() {
        return stack.size();
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /**
     * Stack is backed by a Vector, so index 0 is the first character pushed and size() - 1 is the
     * last.
     */
    public Character get(int index) {
        return stack.get(index);
    }
}
