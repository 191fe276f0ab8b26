/*
 * Animation that ends at once, with zero duration, linear timing and no transform beyond the base
 * class's, so it completes without visible change.
 */
package ca.renbevik.adapt.Components;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class NothingAnimation extends Animation
{
    public NothingAnimation()
    {
        setInterpolator(new LinearInterpolator());

        setDuration(0);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        super.applyTransformation(interpolatedTime, t);
    }
}
