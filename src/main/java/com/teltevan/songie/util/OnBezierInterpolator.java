/*
 * Uses the same table-lookup interpolation as BakedBezierInterpolator, but is public and has its
 * own 101 samples. The progress input selects two neighbouring samples and blends them linearly,
 * and inputs at or beyond 0 and 1 return those end values.
 */
package com.teltevan.songie.util;

import android.view.animation.Interpolator;

public class OnBezierInterpolator implements Interpolator {

    /**
     * Holds 101 samples at inputs 0.00 to 1.00 in steps of 0.01; the first is 0, the middle one
     * 0.5 and the last 1.
     */
    private final static float[] VALUES = {
            0.000000F, 0.004179F, 0.008710F, 0.013588F, 0.018803F, 0.024350F, 0.030221F, 0.036408F, 0.042906F, 0.049705F,
            0.056800F, 0.064183F, 0.071846F, 0.079784F, 0.087987F, 0.096450F, 0.105165F, 0.114124F, 0.123322F, 0.132749F,
            0.142400F, 0.152267F, 0.162342F, 0.172620F, 0.183091F, 0.193750F, 0.204589F, 0.215600F, 0.226778F, 0.238113F,
            0.249600F, 0.261231F, 0.272998F, 0.284896F, 0.296915F, 0.309050F, 0.321293F, 0.333636F, 0.346074F, 0.358597F,
            0.371200F, 0.383875F, 0.396614F, 0.409412F, 0.422259F, 0.435150F, 0.448077F, 0.461032F, 0.474010F, 0.487001F,
            0.500000F, 0.512999F, 0.525990F, 0.538968F, 0.551923F, 0.564850F, 0.577741F, 0.590588F, 0.603386F, 0.616125F,
            0.628800F, 0.641403F, 0.653926F, 0.666364F, 0.678707F, 0.690950F, 0.703085F, 0.715104F, 0.727002F, 0.738769F,
            0.750400F, 0.761887F, 0.773222F, 0.784400F, 0.795411F, 0.806250F, 0.816909F, 0.827380F, 0.837658F, 0.847733F,
            0.857600F, 0.867251F, 0.876678F, 0.885876F, 0.894835F, 0.903550F, 0.912013F, 0.920216F, 0.928154F, 0.935817F,
            0.943200F, 0.950295F, 0.957094F, 0.963592F, 0.969779F, 0.975650F, 0.981197F, 0.986412F, 0.991290F, 0.995821F,
            1.000000F
    };

    /**
     * Works out to 1/100 = 0.01 for 101 entries, and follows any change to the table length.
     */
    private final static float STEP_SIZE = 1.0f / (VALUES.length - 1);

    @Override
    public float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0f) {
            return 0f;
        }
        // Example: input 0.5 gives position 50 and weight 0, returning VALUES[50] = 0.5 exactly;
        // the min only matters when rounding makes the product reach 100.
        int position = Math.min((int) (input * (VALUES.length - 1)), VALUES.length - 2);

        float quantized = position * STEP_SIZE;
        float difference = input - quantized;
        float weight = difference / STEP_SIZE;

        return VALUES[position] + weight * (VALUES[position + 1] - VALUES[position]);
    }
}
