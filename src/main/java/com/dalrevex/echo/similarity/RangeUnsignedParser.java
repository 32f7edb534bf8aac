package com.dalrevex.echo.similarity;

/** Parses an unsigned long from a range of a character sequence. */
public final class RangeUnsignedParser {
    private RangeUnsignedParser() {}

    /**
     * Parses characters in [from, to) with an optional leading '+'. It throws
     * NumberFormatException on an empty range, a bad radix, an invalid digit, or overflow.
     */
    public static long parseRange(CharSequence s, int from, int to, int radix) {
        int len = to - from;
        if (len == 0) {
            throw new NumberFormatException("empty string");
        }
        if (radix < 2 || radix > 36) {
            throw new NumberFormatException("illegal radix: " + radix);
        }
        long r = radix;
        // Largest accumulated value that can still take one more digit (unsigned).
        long q = Long.divideUnsigned(-1L, r);
        int i = from;
        // A lone "+" is not skipped, so it fails as an invalid digit.
        if (s.charAt(i) == '+' && len > 1) {
            i++;
        }
        long v = 0L;
        while (i < to) {
            int d = Character.digit(s.charAt(i), radix);
            if (d == -1) {
                throw new NumberFormatException(s.toString());
            }
            // For radix 16, q is 0x0fffffffffffffff and the remainder is 15. That makes 16 hex
            // digits the most that fit.
            if (v < 0
                    || v > q
                    || (v == q && d > (int) Long
                            .remainderUnsigned(-1L, r))) {
                throw new NumberFormatException(
                        "Too large for unsigned long: " + s.toString());
            }
            v = v * r + d;
            i++;
        }
        return v;
    }
}
