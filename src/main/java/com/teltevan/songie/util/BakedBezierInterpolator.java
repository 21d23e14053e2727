/*
 * Maps animation progress through a fixed table of 101 precomputed samples, blending linearly
 * between neighbouring entries. Inputs at or beyond 0 and 1 are clamped to the table's first and
 * last values, which are 0 and 1.
 */
package com.teltevan.songie.util;

import android.view.animation.Interpolator;

class BakedBezierInterpolator implements Interpolator {

    /**
     * Samples sit at evenly spaced inputs 0, 0.01, ..., 1, and the entry count alone sets
     * STEP_SIZE, so entries must stay in order of input.
     */
    private final static float[] VALUES = {
            0.000000F, 0.008237F, 0.016935F, 0.026074F, 0.035638F, 0.045606F, 0.055962F, 0.066686F, 0.077763F,
            0.089173F, 0.100900F, 0.112927F, 0.125238F, 0.137815F, 0.150643F, 0.163706F, 0.176988F, 0.190474F,
            0.204147F, 0.217994F, 0.232000F, 0.246150F, 0.260429F, 0.274824F, 0.289321F, 0.303906F, 0.318567F,
            0.333289F, 0.348060F, 0.362868F, 0.377700F, 0.392544F, 0.407388F, 0.422221F, 0.437031F, 0.451806F,
            0.466537F, 0.481212F, 0.495821F, 0.510354F, 0.524800F, 0.539150F, 0.553395F, 0.567526F, 0.581532F,
            0.595406F, 0.609139F, 0.622723F, 0.636150F, 0.649411F, 0.662500F, 0.675409F, 0.688131F, 0.700658F,
            0.712986F, 0.725106F, 0.737014F, 0.748702F, 0.760167F, 0.771401F, 0.782400F, 0.793159F, 0.803674F,
            0.813939F, 0.823951F, 0.833706F, 0.843200F, 0.852430F, 0.861391F, 0.870082F, 0.878500F, 0.886642F,
            0.894505F, 0.902088F, 0.909389F, 0.916406F, 0.923139F, 0.929585F, 0.935744F, 0.941616F, 0.947200F,
            0.952496F, 0.957504F, 0.962225F, 0.966659F, 0.970806F, 0.974669F, 0.978248F, 0.981545F, 0.984562F,
            0.987300F, 0.989762F, 0.991951F, 0.993870F, 0.995520F, 0.996906F, 0.998031F, 0.998899F, 0.999514F,
            0.999879F, 1.000000F
    };

    private final static float STEP_SIZE = 1.0f / (VALUES.length - 1);

    @Override
    public float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0f) {
            return 0f;
        }
        // Picks the sample just below the input; the min keeps position + 1 inside the array if
        // float rounding pushes the product to 100.
        int position = Math.min((int) (input * (VALUES.length - 1)), VALUES.length - 2);

        float quantized = position * STEP_SIZE;
        float difference = input - quantized;
        // Example: input 0.255 gives position 25, quantized 0.25, difference 0.005 and weight 0.5,
        // so the result lies halfway between VALUES[25] and VALUES[26].
        float weight = difference / STEP_SIZE;
        
        return VALUES[position] + weight * (VALUES[position + 1] - VALUES[position]);
    }
}
