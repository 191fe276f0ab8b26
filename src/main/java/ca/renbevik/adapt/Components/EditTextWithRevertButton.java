/*
 * Builds, entirely in code, a horizontal row that holds a numeric text field and a Revert button.
 * The value given to the constructor is kept as the revert target. Any edit marks the row dirty,
 * tints the field red and shows the button. Revert restores the value, the white tint and the
 * hidden button.
 */
package ca.renbevik.adapt.Components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ca.renbevik.adapt.R;

public class EditTextWithRevertButton extends LinearLayout
{
    private EditText etCell;
    private Button   btnRevert;
    /**
     * Gates only the red tint, so the tint is set once per run of edits while the button is made
     * visible on every change.
     */
    private boolean  isDirty;
    private String   originalValue;

    // Constructor
    public EditTextWithRevertButton(Context context, String inputValue)
    {
        super(context);
        init(context, inputValue);
    }

    private void init(Context context, String inputValue)
    {
        // Never updated after construction, so Revert always returns to the value this view was
        // built with.
        originalValue = inputValue;

        setOrientation(HORIZONTAL);

        // Create EditText
        etCell = new EditText(context);
        etCell.setInputType(InputType.TYPE_CLASS_NUMBER);
        etCell.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        // Set before the watcher is attached below, so the starting text does not count as an
        // edit.
        etCell.setText(inputValue);
        etCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        etCell.setTextColor(getResources().getColor(R.color.color_white));
        etCell.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets the field take all the space the button leaves.
        etCell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        addView(etCell);

        // Create Revert Button
        btnRevert = new Button(context);
        btnRevert.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btnRevert.setGravity(Gravity.CENTER);
        btnRevert.setText("Revert");
        // INVISIBLE rather than GONE keeps the button's space, so the field's width stays the same
        // when the button appears.
        btnRevert.setVisibility(INVISIBLE); // Initially hidden
        addView(btnRevert);

        // Monitor text changes in EditText
        etCell.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (!isDirty)
                {
                    isDirty = true;
                    etCell.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
                }
                btnRevert.setVisibility(VISIBLE);
            }
        });

        // Revert Button click listener
        btnRevert.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Revert to the original value
                etCell.setText(originalValue);
                // The setText above fires afterTextChanged, which marks the row dirty again. These
                // three lines run after it and undo that, so they must stay after setText.
                etCell.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                isDirty = false;
                btnRevert.setVisibility(INVISIBLE);
            }
        });
    }

    public EditText getEditText()
    {
        // Callers read or set the value through this field, and text set through it also marks the
        // row dirty.
        return etCell;
    }
}
