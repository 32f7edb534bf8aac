package com.dalrevex.echo.similarity;

public final class UnsignedLongParser {
    private UnsignedLongParser() {}

    /**
     * Sixteen hex digits with the top bit set come back as negative longs, which still work with
     * bitCount.
     */
    public static long parse(String s, int radix) {
        return RangeUnsignedParser.parseRange(s, 0, s.length(), radix);
    }
}
