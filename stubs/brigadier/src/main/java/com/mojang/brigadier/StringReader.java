// Stand-in for brigadier: a cursor over a command line, with the readers argument types parse with.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Function;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) throw error("Expected '" + c + "'");
        skip();
    }

    public int readInt() throws CommandSyntaxException {
        return readNumber("integer", Integer::parseInt);
    }

    public float readFloat() throws CommandSyntaxException {
        return readNumber("float", Float::parseFloat);
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber("double", Double::parseDouble);
    }

    /** Reads the run of digits, dots and minus signs at the cursor as a number of the named kind. */
    private <N> N readNumber(String kind, Function<String, N> parser) throws CommandSyntaxException {
        // Character.isDigit takes any Unicode digit here, while brigadier's reader stops at
        // anything but ASCII 0 to 9, a dot or a minus sign.
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) skip();
        String text = string.substring(start, cursor);
        if (text.isEmpty()) throw error("Expected " + kind);
        try {
            return parser.apply(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid " + kind + " '" + text + "'");
        }
    }

    private CommandSyntaxException error(String text) {
        return new CommandSyntaxException(() -> text, string, cursor);
    }
}
