/*
 * TextView with the XML font loading and press-time font switch of the other Fontable views, plus
 * its own checked flag. Checking it refreshes the drawable state. While it is checked the view
 * reports state_pressed, so state drawables draw it as pressed even without a touch.
 */
package ca.renbevik.adapt.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.TextView;

import ca.renbevik.adapt.R;

public class FontableTextView extends TextView implements Checkable
{
    private boolean ChangeOnTouch = false;
    /**
     * Held only in memory, and no constructor sets it, so every instance starts unchecked.
     */
    private boolean checked;
    /**
     * Holds state_pressed, which is the state merged in while the view is checked.
     */
    private static final int[] STATE_CHECKABLE = { android.R.attr.state_pressed };

    public FontableTextView(Context context)
    {
        super(context);
    }

    public FontableTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ca_renbevik_adapt_FontableTextView);
        ChangeOnTouch = attributes.getBoolean(R.styleable.ca_renbevik_adapt_FontableTextView_changeFontOnTouch, false);
        attributes.recycle();

        UiUtil.setCustomFont(this, context, attrs, R.styleable.ca_renbevik_adapt_FontableTextView, R.styleable.ca_renbevik_adapt_FontableTextView_font);
    }

    public FontableTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ca_renbevik_adapt_FontableTextView);
        ChangeOnTouch = attributes.getBoolean(R.styleable.ca_renbevik_adapt_FontableTextView_changeFontOnTouch, false);
        attributes.recycle();

        UiUtil.setCustomFont(this, context, attrs, R.styleable.ca_renbevik_adapt_FontableTextView, R.styleable.ca_renbevik_adapt_FontableTextView_font);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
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
        return super.onTouchEvent(event);
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void setChecked(boolean bChecked)
    {
        checked = bChecked;
        // Makes the view rebuild its drawable state, which calls onCreateDrawableState below and
        // applies the checked look.
        refreshDrawableState();
    }

    @Override
    public void toggle()
    {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // Asks the base class for one extra slot so that mergeDrawableStates has room for the
        // single merged state.
        int [] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
        {
            // Example: a checked, enabled view yields the base states plus state_pressed, so a
            // selector picks its pressed item.
            mergeDrawableStates(drawableState, STATE_CHECKABLE);
        }
        return drawableState;
    }
}
