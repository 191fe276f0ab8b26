/*
 * Activity that finishes itself inside onCreate, so launching it shows nothing.
 */
package ca.renbevik.adapt.Components;

import android.app.Activity;
import android.os.Bundle;

public class Exiter extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.finish();
    }
}
