/*
 * Converts a D65 XYZ colour (white has Y = 100) to opaque sRGB: the linear channels come from the
 * inverse of the sRGB-to-XYZ matrix, are gamma-encoded, rounded to 0..255 and clamped.
 */
package unnamed;

public final class XyzColorConverter {
    public static final double[][] XYZ_TO_RGB = {{3.2413775, -1.5376652, -0.4988537},
            {-0.9691453, 1.8758853, 0.0415659}, {0.0556209, -0.2039552, 1.0571799}};

    public static int toArgb(float x, float y, float z) {
        int argb = 0xFF000000;
        for (int c = 0; c < 3; c++) {
            double[] row = XYZ_TO_RGB[c];
            double v = (row[0] * x + row[1] * y + row[2] * z) / 100.0;
            v = v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
            long channel = Math.max(0, Math.min(255, Math.round(v * 255)));
            argb |= (int) channel << (16 - 8 * c);
        }
        return argb;
    }
}
