// Host fix for the start and the tests: Robolectric's own ViewAnimator shadow switches a flipper's
// children without their animations. This one lets ViewAnimator's code run, so the in-animation
// plays and the screens that show their warning when it ends (Edit, Bypass, Reset) do so.
package standin;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class ShadowAnimatingViewAnimator extends ShadowViewGroup {
}
