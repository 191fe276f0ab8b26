/*
 * CheckedTextView with the same XML font loading and press-time font switch as FontableButton,
 * except that only release and cancel restore the light font. An outside touch leaves the font
 * unchanged. CustomAdapter treats each inflated row as this type and sets its typeface directly,
 * separately from this touch switch.
 */
package ca.renbevik.adapt.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CheckedTextView;

import ca.renbevik.adapt.R;

public class FontableCheckedTextView extends CheckedTextView
{
    private boolean ChangeOnTouch = false;

    public FontableCheckedTextView(Context context)
    {
        super(context);
    }

    public FontableCheckedTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // Reads changeFontOnTouch from this view's own styleable, defaulting to false, and
        // recycles the array before applying the font attribute.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ca_renbevik_adapt_FontableCheckedTextView);
        ChangeOnTouch = attributes.getBoolean(R.styleable.ca_renbevik_adapt_FontableCheckedTextView_changeFontOnTouch, false);
        attributes.recycle();

        UiUtil.setCustomFont(this, context, attrs, R.styleable.ca_renbevik_adapt_FontableCheckedTextView, R.styleable.ca_renbevik_adapt_FontableCheckedTextView_font);
    }

    public FontableCheckedTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ca_renbevik_adapt_FontableCheckedTextView);
        ChangeOnTouch = attributes.getBoolean(R.styleable.ca_renbevik_adapt_FontableCheckedTextView_changeFontOnTouch, false);
        attributes.recycle();

        UiUtil.setCustomFont(this, context, attrs, R.styleable.ca_renbevik_adapt_FontableCheckedTextView, R.styleable.ca_renbevik_adapt_FontableCheckedTextView_font);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A disabled view keeps its current font.
        if (ChangeOnTouch && isEnabled())
        {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                UiUtil.setCustomFont(this, getContext(), getResources().getString(R.string.Medium_Font));
            }
            else if (event.getActionMasked() == MotionEvent.ACTION_UP            ||
                     event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            {
                UiUtil.setCustomFont(this, getContext(), getResources().getString(R.string.Light_Font));
            }
        }
        // Returns the base result, so check and click handling are left to CheckedTextView.
        return super.onTouchEvent(event);
    }
}
