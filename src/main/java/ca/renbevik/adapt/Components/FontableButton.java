/*
 * Button that takes its font from XML through UiUtil. When the changeFontOnTouch attribute is
 * true, it switches to the medium font on press and back to the light one on release, cancel or an
 * outside touch. Only the two XML constructors read the flag and apply the font; the plain one
 * keeps the default typeface with the flag off.
 */
package ca.renbevik.adapt.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import ca.renbevik.adapt.R;

public class FontableButton extends Button
{
    private boolean ChangeOnTouch = false;

    public FontableButton(Context context)
    {
        super(context);
    }

    public FontableButton(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // The flag defaults to false when the attribute is absent, and the TypedArray is recycled
        // once read, as the platform requires.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ca_renbevik_adapt_FontableButton);
        ChangeOnTouch = attributes.getBoolean(R.styleable.ca_renbevik_adapt_FontableButton_changeFontOnTouch, false);
        attributes.recycle();

        UiUtil.setCustomFont(this, context, attrs, R.styleable.ca_renbevik_adapt_FontableButton, R.styleable.ca_renbevik_adapt_FontableButton_font);
    }

    public FontableButton(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ca_renbevik_adapt_FontableButton);
        ChangeOnTouch = attributes.getBoolean(R.styleable.ca_renbevik_adapt_FontableButton_changeFontOnTouch, false);
        attributes.recycle();

        UiUtil.setCustomFont(this, context, attrs, R.styleable.ca_renbevik_adapt_FontableButton, R.styleable.ca_renbevik_adapt_FontableButton_font);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A disabled button never changes its font.
        if (ChangeOnTouch && isEnabled())
        {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                UiUtil.setCustomFont(this, getContext(), getResources().getString(R.string.Medium_Font));
            }
            else if (event.getActionMasked() == MotionEvent.ACTION_UP            ||
                     event.getActionMasked() == MotionEvent.ACTION_CANCEL        ||
                     event.getActionMasked() == MotionEvent.ACTION_OUTSIDE)
            {
                UiUtil.setCustomFont(this, getContext(), getResources().getString(R.string.Light_Font));
            }
        }
        // The base handler still runs for every event, so clicks and pressed state behave as they
        // would on a plain Button.
        return super.onTouchEvent(event);
    }
}
