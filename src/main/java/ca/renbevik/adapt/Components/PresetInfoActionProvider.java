/*
 * Supplies a menu item's action view: an inflated layout whose button opens details entry 1 of
 * FragmentLayout's titles fragment. The button reference exists only after
 * onCreateActionView(MenuItem) has run. Until then the text and enabled setters do nothing, and
 * getButtonText returns an empty string.
 */
package ca.renbevik.adapt.Components;

import android.content.Context;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import ca.renbevik.adapt.R;
import ca.renbevik.adapt.fragment.FragmentLayout;

public class PresetInfoActionProvider extends ActionProvider
{
    private final Context mContext;
    private FontableButton button;

    public PresetInfoActionProvider(Context context)
    {
        super(context);
        mContext = context;
    }

    @Override
    public View onCreateActionView(MenuItem forItem)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.actionbar_btn_preset, null);

        // Kept in a field so the setters below can reach the button, and a later call replaces it
        // with the newly inflated one.
        button = view.findViewById(R.id.btnPresetGoInfo);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentLayout.actTitlesFragment.showDetails(1);
            }
        });

        return view;
    }

    @Override
    public View onCreateActionView()
    {
        // Returns no view, because the overload that takes the MenuItem is the one that builds it.
        return null;
    }

    public void ChangeButtonText(String newText)
    {
        if (button != null)
            button.setText(newText);
    }

    public String getButtonText()
    {
        if (button != null)
            return button.getText().toString();

        return "";
    }

    public void SetButtonEnabled(boolean bState)
    {
        if (button != null)
            button.setEnabled(bState);
    }
}
