package ca.renbevik.adapt.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import ca.renbevik.adapt.R;

/**
 * A RelativeLayout that can be checked, as the two tabs of the presets screen are. The checked
 * state is added to the drawable state, so a selector background shows it. With the checkable
 * attribute set to false, setChecked is ignored.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable
{
    private static final int[] STATE_CHECKED = { android.R.attr.state_checked };

    private boolean checkable = true;
    private boolean checked;

    public CheckableRelativeLayout(Context context)
    {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ca_renbevik_adapt_CheckableRelativeLayout);
        checkable = attributes.getBoolean(R.styleable.ca_renbevik_adapt_CheckableRelativeLayout_checkable, true);
        attributes.recycle();
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void setChecked(boolean bChecked)
    {
        if (!checkable || checked == bChecked)
            return;

        checked = bChecked;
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
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
        {
            mergeDrawableStates(drawableState, STATE_CHECKED);
        }
        return drawableState;
    }
}
