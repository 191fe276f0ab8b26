package ca.renbevik.adapt.Components;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ca.renbevik.adapt.R;
import ca.renbevik.adapt.fragment.FragmentLayout;

/**
 * Example of a custom adapter for use with the ListView widget.
 */
public class CustomAdapter extends BaseAdapter
{
    private final LayoutInflater mInflater;
    private final String[] items;            // List of strings that will be displayed in the ListView.
    /**
     * Two drawable ids per row: index 2*position for pressed and checked, 2*position+1 for
     * disabled and default. For example, row 3 uses entries 6 and 7.
     */
    private final int[] imgSourcesIndex;
    private final Context  myContext;

    public CustomAdapter(Context context, String[] items, int[] imgSourcesIndex)
    {
        mInflater = LayoutInflater.from(context);        // Cache the LayoutInflate to avoid asking for a new one each time.
        this.items = items;                              // Save the data that you will be presenting.
        this.imgSourcesIndex = imgSourcesIndex;
        this.myContext = context;
    }

    // Return the size of your dataset (invoked by the layout manager)
    public int getCount()
    {
        return items.length;
    }

    // Return the data item at position (invoked by the layout manager)
    public Object getItem(int position)
    {
        // Returns the row index itself, not the string from items.
        return position;
    }

    // Make a view to hold each row.
    public View getView(int position, View convertView, ViewGroup parent)
    {
        try
        {
            // A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.
            ViewHolder holder;
            // When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.custom_adapter_layout, parent, false);
                holder = new ViewHolder();
                // The root of the inflated layout must be a FontableCheckedTextView, or this cast
                // throws and the catch below returns the row unbound.
                holder.tv = (FontableCheckedTextView) convertView;

                // Bind the data efficiently with the holder.
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.tv.setText(items[position]);


            // The selected row gets the medium typeface and every other row the light one.
            if (position == FragmentLayout.CurrentlySelectedFragment)
                holder.tv.setTypeface(FragmentLayout.tfMedium);
            else
                holder.tv.setTypeface(FragmentLayout.tfLight);


            // Using a color state drawable
            StateListDrawable drawable = new StateListDrawable();


            // StateListDrawable uses the first state set that matches, so pressed and checked come
            // before disabled. The empty default set goes last because it matches any state.
            int state_pressed = android.R.attr.state_pressed;
            drawable.addState(new int[] { state_pressed }, myContext.getResources().getDrawable(imgSourcesIndex[position * 2]));


            int state_checked = android.R.attr.state_checked;
            drawable.addState(new int[] { state_checked }, myContext.getResources().getDrawable(imgSourcesIndex[position * 2]));


            // A negated attribute matches when the view is not enabled.
            int state_disabled = -android.R.attr.state_enabled;
            drawable.addState(new int[] { state_disabled }, myContext.getResources().getDrawable(imgSourcesIndex[(position * 2) + 1]));


            // Default state
            drawable.addState(new int[0],   myContext.getResources().getDrawable(imgSourcesIndex[(position * 2) + 1]));

            holder.tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        catch (Exception ex)
        {
            // Any failure, including an index past the end of imgSourcesIndex, is only printed,
            // and the row is still returned.
            ex.printStackTrace();
        }

        return convertView;
    }

    static class ViewHolder
    {
        FontableCheckedTextView   tv;
    }

    public long getItemId(int position)
    {
        return position;
    }
}
