/*
 * Shows a small rounded white bar centred at the top of an activity's content view, with a spinner
 * and text, later swapped for a success or error icon. All view changes are posted through
 * runOnUiThread, so methods can be called from any thread. Calls made from one background thread
 * apply in call order. setText and show return this for chaining; success or error only swap the
 * icon, and hide removes the bar.
 */
package ca.renbevik.adapt.LoadToast;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.renbevik.adapt.R;

/**
 * A small bar shown over the top of an activity's content: a spinner beside its text while the
 * work runs, then a check (success) or a cross (error) in its place until it is hidden.
 */
public class LoadToast
{
    private final Activity activity;
    private final LinearLayout view;
    private final ProgressBar spinner;
    private final ImageView resultIcon;
    private final TextView text;

    public LoadToast(Activity activity)
    {
        this.activity = activity;

        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // Sizes scale from one 8dp unit: at density 2 padding is 16px, the corner radius 64px and
        // each icon 96px square.
        int padding = Math.round(8 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, 2 * padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(4 * padding);
        view.setBackground(background);

        spinner = new ProgressBar(activity);
        spinner.setIndeterminate(true);
        resultIcon = new ImageView(activity);
        text = new TextView(activity);
        text.setTextColor(Color.BLACK);
        text.setPadding(padding, 0, 0, 0);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(6 * padding, 6 * padding);
        view.addView(spinner, iconParams);
        // A copy of the params, so the spinner and the icon do not share one LayoutParams object.
        view.addView(resultIcon, new LinearLayout.LayoutParams(iconParams));
        view.addView(text);
        // Starts hidden; only showResult makes it visible, and show hides it again.
        resultIcon.setVisibility(ImageView.GONE);
    }

    public LoadToast setText(String message)
    {
        activity.runOnUiThread(() -> text.setText(message));
        return this;
    }

    /**
     * Puts the bar over the content with the spinner running.
     */
    public LoadToast show()
    {
        activity.runOnUiThread(() -> {
            // Resetting to the spinner lets one instance be shown again after a success or error.
            spinner.setVisibility(ProgressBar.VISIBLE);
            resultIcon.setVisibility(ImageView.GONE);
            // Adding a view that already has a parent throws, so a repeated show only updates the
            // icons.
            if (view.getParent() == null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                ViewGroup content = activity.findViewById(android.R.id.content);
                content.addView(view, params);
            }
        });
        return this;
    }

    public void success()
    {
        showResult(R.drawable.ic_navigation_check);
    }

    public void error()
    {
        showResult(R.drawable.ic_error);
    }

    public void hide()
    {
        activity.runOnUiThread(() -> {
            // Removes the bar from whichever parent holds it; calling hide when not shown does
            // nothing.
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
        });
    }

    private void showResult(int iconId)
    {
        // The bar is not attached here, so a result set before show stays unseen until show, which
        // then swaps back to the spinner.
        activity.runOnUiThread(() -> {
            spinner.setVisibility(ProgressBar.GONE);
            resultIcon.setImageResource(iconId);
            resultIcon.setVisibility(ImageView.VISIBLE);
        });
    }
}
