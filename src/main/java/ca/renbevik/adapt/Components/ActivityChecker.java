/*
 * Abstract Activity base whose user-interaction hook only defers to the platform's own.
 */
package ca.renbevik.adapt.Components;

import android.app.Activity;

public abstract class ActivityChecker extends Activity
{
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
    }
}
