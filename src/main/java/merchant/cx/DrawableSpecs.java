/*
 * Parallel tables that DrawableCache reads by index % 1000 to build its table-driven drawables.
 */
package merchant.cx;

public final class DrawableSpecs {
    public static final int iconIds[] = {
    };
    public static final int iconFlags[] = {
    };
    /**
     * Read by the 4000 case together with iconIds and iconFlags at the same position.
     */
    public static final float iconSizes[] = {
        3.0F, 3.0F, 3.0F, 3.0F,
        5.0F, 3.0F, 3.0F, 18.0F,
        18.0F, 5.0F, 5.0F, 5.0F,
        0.0F, 0.0F, 0.0F, 0.0F,
    };
    public static final int dashPatterns[][] = {
    };
    /**
     * Each row lists stop positions running from 0 to 1 and goes to createGradientDrawable for the
     * 3000 case; row 8 has four stops, the others three.
     */
    public static final float gradientStops[][] = {
        {
            0.0F, 0.95F, 1.0F,
        },
        {
            0.0F, 0.95F, 1.0F,
        },
        {
            0.0F, 0.5F, 1.0F,
        },
        {
            0.0F, 0.5F, 1.0F,
        },
        {
            0.0F, 0.5F, 1.0F,
        },
        {
            0.0F, 0.5F, 1.0F,
        },
        {
            0.0F, 0.5F, 1.0F,
        },
        {
            0.0F, 0.5F, 1.0F,
        },
        {
            0.0F, 0.25F, 0.5F, 1.0F,
        },
        {
            0.0F, 0.5F, 1.0F,
        },
    };
    /**
     * Each row supplies the last four arguments of createGradientDrawable; the first three values
     * are zero and the fourth is a Palette shadow constant.
     */
    public static final float shadowColors[][] = {
        {
            0.0F, 0.0F, 0.0F, merchant.ck.Palette.shadowOutlined,
        },
        {
            0.0F, 0.0F, 0.0F, merchant.ck.Palette.shadowOutlined,
        },
        {
            0.0F, 0.0F, 0.0F, merchant.ck.Palette.shadowOutlined,
        },
        {
            0.0F, 0.0F, 0.0F, merchant.ck.Palette.shadowOutlined,
        },
        {
            0.0F, 0.0F, 0.0F, merchant.ck.Palette.shadowFilled,
        },
        {
            0.0F, 0.0F, 0.0F, merchant.ck.Palette.shadowFilled,
        },
        {
            0.0F, 0.0F, 0.0F, merchant.ck.Palette.shadowFilled,
        },
        {
            0.0F, 0.0F, 0.0F, merchant.ck.Palette.shadowFilled,
        },
        {
            0.0F, 0.0F, 0.0F, merchant.ck.Palette.shadowStriped,
        },
        {
            0.0F, 0.0F, 0.0F, merchant.ck.Palette.shadowPlain,
        },
    };
    /**
     * Shares positions with gradientStops and shadowColors; the first four rows use -1 and the
     * rest 0.
     */
    public static final int shapeTypes[] = {
        -1, -1, -1, -1,
        0x0, 0x0, 0x0, 0x0,
        0x0, 0x0,
    };
    /**
     * Each row must hold four drawable indices, which the 2000 case loads recursively.
     */
    public static final int gradientIndices[][] = {
    };
}
