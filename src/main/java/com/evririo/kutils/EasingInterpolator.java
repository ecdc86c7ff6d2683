package com.evririo.kutils;

import android.view.animation.Interpolator;

import static java.lang.Math.PI;
import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;

/**
 * Interpolator for animations with math easing function with different kinds of curves, directions and strength.
 */
public class EasingInterpolator implements Interpolator
{

    public enum EaseType {
        IN,
        OUT,
        IN_OUT
    }

    public enum EaseCurve {
        QUAD,
        CUBIC,
        QUART,
        QUINT,
        EXPO,
        CIRC,
        SINE,
        BOUNCE,
        BACK,
        ELASTIC
    }

    private final EaseCurve curve;
    private final EaseType type;
    private final float strength;

    /**
     * See {@link #EasingInterpolator(EaseCurve, EaseType, float)}, with default strength
     */
    public EasingInterpolator(EaseCurve curve, EaseType type) {
        // Passing 0 makes easing() use its default strength of 1.5.
        this(curve, type, 0f);
    }

    /**
     * Construct interpolator with ease type and ease curve
     *
     * @param curve              {@link EaseCurve}
     * @param strength           strength of the curve, 0 uses the default
     * @param type               {@link EaseType}
     */
    public EasingInterpolator(EaseCurve curve, EaseType type, float strength) {
        this.curve = curve;
        this.type = type;
        this.strength = strength;
    }

    @Override
    public float getInterpolation(float input) {
        // Inputs within 0.001 of either end snap to exactly 0 or 1, so every curve starts and ends
        // on its endpoints. EXPO alone would give 2^-8 at t = 0.
        if (input > 0.999f) {
            return 1f;
        } else if (input < .001f) {
            return 0f;
        } else {
            return (float) easing(input, type, curve, strength);
        }
    }

    /**
     * Perform ease calculation for <code>t</code> with specified parameters.
     *
     * @param t {@link double}
     * @param type {@link EaseType}
     * @param curve {@link EaseCurve}
     * @param p {@link double} strength, if 0 uses default
     * @return results of easing requested
     */
    private double easing(double t, EaseType type, EaseCurve curve, double p) {
        // constrain t to 0 - 1
        if (t >= 1) {
            t = 1d;
        } else if (t <= 0) {
            t = 0d;
        }

        // default strength, used by the back and elastic curves
        if (p == 0) {
            p = 1.5d;
        }
        double e = 0;
        // First calc 'in' curve which can be transformed to other directions
        switch (type) {
            case IN:
                e = calcEase(t, curve, p);
                break;

            // QUAD example at t = 0.25: 1 - 0.75² = 0.4375.
            case OUT:
                // mirror the 'in' curve
                e = 1 - calcEase(1 - t, curve, p);
                break;

            // QUAD example at t = 0.25: calcEase(0.5) = 0.25, halved to 0.125. At t = 0.5 both
            // branches give 0.5, so the halves meet.
            case IN_OUT:
                // first half eases in, second half is the mirrored 'in' curve
                if (t <= 0.5d)
                    e = calcEase(t * 2, curve, p) / 2;
                else
                    e = 1 - calcEase((1 - t) * 2, curve, p) / 2;
                break;
        }
        return e;
    }

    /**
     * Implemented curve equations.
     * @param t {@link double}
     * @param curve {@link EaseCurve}
     * @param o {@link double} back or elastic strength
     * @return results of easing function
     */
    private double calcEase(double t, EaseCurve curve, double o) {
        switch (curve) {
            case QUAD:
                return pow(t, 2);
            case CUBIC:
                return pow(t, 3);
            case QUART:
                return pow(t, 4);
            case QUINT:
                return pow(t, 5);
            case EXPO:
                return pow(2, 8 * t - 8);
            case CIRC:
                // This equals 1 - sqrt(1 - t²). acos needs t in [-1, 1], which the clamp in
                // easing() ensures.
                return 1 - sin(acos(t));
            case SINE:
                return 1 - sin(PI * (1 - t) / 2);
            case BOUNCE:
                double a = 0.0;
                double s = 1.0;
                // Thresholds fall from 7/11 to 3/11, 1/11 and then 0. Since t is never below 0
                // here, the fourth pass at the latest returns.
                while (true) {
                    if(t >= (7.0 - 4.0 * a) / 11.0) {
                        return s * s - pow((11.0 - 6.0 * a - 11.0 * t) / 4.0, 2);
                    }
                    a += s;
                    s /= 2.0;
                }

            case BACK:
                // With o = 1.5 this dips below 0 for t < 0.6, which is o / (o + 1), and reaches 1
                // at t = 1.
                return t * t * ((o + 1) * t - o);
            case ELASTIC:
                // o scales the oscillation frequency. With o = 1.5 this is cos(10π(t - 1)), and t
                // = 1 gives exactly 1.
                return pow(2, 10 * (t - 1)) * cos(20 * PI * o / 3 * (t - 1));
            default:
                return t;
        }
    }
}
