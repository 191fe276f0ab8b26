// Stand-in for androidx.viewbinding (not served by the registries here); Balloon's generated
// bindings implement it. Written from those callers: only what they call.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
