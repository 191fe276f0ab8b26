package ca.renbevik.adapt.Components;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Exiter activity finishes as soon as it is created. */
@RunWith(RobolectricTestRunner.class)
public class ExiterTest {

    @Test
    public void finishesAtOnce() {
        assertTrue(Robolectric.buildActivity(Exiter.class).create().get().isFinishing());
    }
}
