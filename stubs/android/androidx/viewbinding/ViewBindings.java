// Stand-in for androidx.viewbinding (not served by the registries here); Balloon's generated
// bindings call it. Written from those callers: only what they call.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

public class ViewBindings {

    private ViewBindings() {}

    /**
     * The first view with the id among the children of rootView (rootView itself excluded),
     * searched through each child's subtree in turn; null when none has it.
     */
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup))
            return null;

        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            T view = group.getChildAt(i).findViewById(id);
            if (view != null)
                return view;
        }
        return null;
    }
}
