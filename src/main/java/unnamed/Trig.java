/*
 * Integer sine and cosine by whole degrees from a 360-entry table loaded from /res/sin.bin when
 * the class initialises. Also provides an arcsine found by binary search over that table, an
 * absolute value and a 64-bit multiply that clamps on sign overflow. Angles of any sign are first
 * reduced to 0 to 359.
 */
package unnamed;

public final class Trig {
    /**
     * One entry per whole degree, indexed 0 to 359.
     */
    private static int[] sinTable = new int[360];

    static {
        GameUtil.readIntsFromResource("/res/sin.bin", 0, sinTable);
        long[][] matrix1 = {
                {0x10000L, 0L, 0L, 0L},
                {0L, 0x10000L, 0L, 0L},
                {0L, 0L, 0x10000L, 0L},
                {0L, 0L, 0L, 0x10000L}
        };
        long[][] matrix2 = {
                {0L, 0L, 0L, 0L},
                {0L, 0L, 0L, 0L},
                {0L, 0L, 0L, 0L},
                {0L, 0L, 0L, 0x10000L}
        };
        long[][] matrix3 = {
                {0x10000L, 0L, 0L, 0L},
                {0L, 0L, 0L, 0L},
                {0L, 0L, 0L, 0L},
                {0L, 0L, 0L, 0x10000L}
        };
        long[][] matrix4 = {
                {0L, 0L, 0L, 0L},
                {0L, 0x10000L, 0L, 0L},
                {0L, 0L, 0L, 0L},
                {0L, 0L, 0L, 0x10000L}
        };
        long[][] matrix5 = {
                {0L, 0L, 0L, 0L},
                {0L, 0L, 0L, 0L},
                {0L, 0L, 0x10000L, 0L},
                {0L, 0L, 0L, 0x10000L}
        };
        TransformOrigin tfOrigin = new TransformOrigin();
        Transform totView = new Transform();
        Transform model2world = new Transform();
        Transform view2cam = new Transform();
        Transform whole = new Transform();
    }

    public static int sinDegrees(int angle) {
        int d = normalizeAngle(angle);
        return sinTable[d];
    }

    /**
     * Uses cos(a) = sin(a + 90); for example, 300 degrees reads entry 30.
     */
    public static int cosDegrees(int angle) {
        int d = normalizeAngle(angle);
        int index = (360 + d + 90) % 360;
        return sinTable[index];
    }

    /**
     * Binary search between -90 and 90 degrees, relying on the table rising over that span. It
     * returns the degree whose sine equals value exactly, or the last midpoint once it meets a
     * bound. An input past either end gives 89 or -89.
     */
    public static int arcSinFixed(long value) {
        int lo = -90;
        int hi = 90;
        int mid = 0;
        int midValue = 0;

        while (mid != lo && mid != hi) {
            if (value > midValue) {
                lo = mid;
            } else if (value < midValue) {
                hi = mid;
            } else {
                return mid;
            }
            // Negative midpoints work because sinDegrees reduces them into the table range.
            midValue = sinDegrees(mid = (lo + hi) / 2);
        }
        return mid;
    }

    public static int absInt(int value) {
        if (value < 0) {
            value = -value;
        }
        return value;
    }

    /**
     * Multiplies two longs; when the product's sign contradicts the operands' signs, it returns
     * 0x7FFFFFFF or -0x7FFFFFFF instead. A zero operand gives 0.
     */
    public static long saturatingMultiply(long x, long y) {
        long product;
        if (x != 0x0 && y != 0x0) {
            product = x * y;

            if (((x > 0x0 && y < 0x0) || (x < 0x0 && y > 0x0)) && product > 0x0) {
                product = -0x7FFFFFFF;
            } else if (((x > 0x0 && y > 0x0) && product < 0x0) || ((x < 0x0 && y < 0x0) && product < 0x0)) {
                product = 0x7FFFFFFF;
            }
        } else {
            product = 0x0L;
        }

        return product;
    }

    /**
     * Maps any angle to 0 to 359; for example, -30 gives 330 and -360 gives 0.
     */
    private static int normalizeAngle(int angle) {
        if (angle < 0) {
            int t = 360 - angle;
            t %= 360;
            angle = 360 - t;
        }
        int r = angle % 360;
        return r;
    }

}
