package unnamed;

/**
 * Fixed-point helpers. Fixed-point numbers carry 16 fractional bits.
 */
public final class MathUtil {

    /**
     * Returns the whole part of a fixed-point number.
     *
     * @param fixed fixed-point number.
     * @return its whole part.
     */
    public static int toInt(int fixed) {
        // The arithmetic shift rounds down: 130 << 16 gives 130, and -0.5 (-32768) gives -1.
        return fixed >> 16;
    }
}
