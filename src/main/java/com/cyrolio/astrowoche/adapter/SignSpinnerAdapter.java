/*
 * Lists every sign returned by Sign.getAllSigns as a spinner row with icon and name. Each getView
 * call inflates a fresh row from getViewRes and ignores convertView. getDropDownView reuses
 * getView and only adds a background colour to the container view. The position doubles as the
 * item id.
 */
package com.cyrolio.astrowoche.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

public class SignSpinnerAdapter extends BaseAdapter {

    private Context context;
    private Sign[] signs;
    private LayoutInflater inflater;

    public SignSpinnerAdapter(Context context) {
        this.context = context;
        // The sign array is fetched once here, so getCount and getItem stay fixed for the
        // adapter's lifetime.
        signs = Sign.getAllSigns(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return signs.length;
    }

    @Override
    public Object getItem(int position) {
        return signs[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View parentView = inflater.inflate(getViewRes(), parent, false);
        final ImageView iconView = (ImageView) parentView.findViewById(android.R.id.icon);
        final TextView nameView = (TextView) parentView.findViewById(android.R.id.text1);

        final Sign item = signs[position];
        final Drawable iconDrawable = AstrowocheUtils.getIconDrawable(context, item, false);

        // When no drawable is returned, the icon view keeps whatever the layout defines.
        if (iconDrawable != null) {
            iconView.setImageDrawable(iconDrawable);
        }

        nameView.setText(item.getName());

        return parentView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        final View item = getView(position, convertView, parent);
        // The drop-down row uses the same layout as the closed spinner, so the layout must contain
        // a view with id container.
        final View container = item.findViewById(R.id.container);
        container.setBackgroundColor(context.getResources().getColor(R.color.bg_navigation_drawer_start));
        return item;
    }

    /**
     * Subclasses may return another layout, which still needs the icon, text1 and container ids
     * used above.
     */
    protected int getViewRes() {
        return R.layout.sign_spinner_item;
    }
}
