/*
 * Applies a font from the app's "fonts/" asset folder to a view, named either by a styled XML
 * attribute or passed in directly. Typefaces are cached by name in a static table of soft
 * references, so repeated requests reuse a loaded Typeface until the garbage collector clears it.
 * Any failure to load or apply the font is caught and reported as false rather than thrown.
 */
package ca.renbevik.adapt.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

class UiUtil {
    private static final String TAG = UiUtil.class.getSimpleName();
    private static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<String, SoftReference<Typeface>>();

    public static void setCustomFont(final View textView, final Context ctx, final AttributeSet attrs, final int[] attributeSet, final int index)  {
        final TypedArray ta = ctx.obtainStyledAttributes(attrs,attributeSet);
        final String customFont = ta.getString(index);
        setCustomFont(textView, ctx, customFont);
        // The TypedArray is recycled only after the font name has been read from it. The boolean
        // result of the call above is dropped.
        ta.recycle();
    }

    public static boolean setCustomFont(final View textView, final Context ctx, final String asset) {
        if(TextUtils.isEmpty(asset))
            return false;

        final Typeface tf;
        try {
            tf = getFont(ctx, asset);
            // A view that is not a TextView reaches the Button cast and throws ClassCastException,
            // which the catch below turns into false.
            if (textView instanceof TextView) {
                ((TextView) textView).setTypeface(tf);
            }
            else{
                ((Button) textView).setTypeface(tf);
            }
        } catch (final Exception e) {
            return false;
        }

        return true;
    }

    private static Typeface getFont(final Context context, final String name) {
        // Locking the whole cache keeps two callers from loading the same font at the same time.
        synchronized (fontCache) {
            if (fontCache.get(name) != null) {
                final SoftReference<Typeface> ref = fontCache.get(name);
                // The soft reference may already have been cleared. In that case the font is
                // loaded again below and its entry is replaced.
                if (ref.get() != null) {
                    return ref.get();
                }
            }
            // createFromAsset throws when the asset is missing, which setCustomFont reports as
            // false.
            final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
            fontCache.put(name, new SoftReference<Typeface>(typeface));
            return typeface;
        }
    }
}
