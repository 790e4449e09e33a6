/*
 * Fills a navigation drawer list from an array of item objects of three concrete kinds: small,
 * large and image. The item's class picks the row layout and a matching view holder that caches
 * the row's views. getView reuses a recycled row only when its holder type fits the item, and
 * otherwise inflates a new one. setViewValues then binds the title, icon or image, the bottom
 * divider and the title style. The title style depends on selectedPosition, which
 * setSelectedPosition only stores. Rows pick up a new selection the next time getView binds them.
 */
package com.cyrolio.astrowoche.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolio.astrowoche.R;

public class NavigationDrawerListAdapter extends BaseAdapter {

    private static final String TAG = NavigationDrawerListAdapter.class.getName();

    private Context context;
    private LayoutInflater inflater;
    private NavigationDrawerItem[] items;
    /**
     * -1 matches no row, so every title gets the inactive style until a position is set.
     */
    private int selectedPosition = -1;

    public NavigationDrawerListAdapter(Context context, NavigationDrawerItem[] items) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The adapter keeps the default single view type, so the list may hand back a recycled row
        // of any kind. The holder check below decides whether it can be reused.
        final NavigationDrawerItem item = items[position];
        ViewHolderItem viewHolder = null;

        if (convertView != null) {
            viewHolder = (ViewHolderItem) convertView.getTag();
            if (!isAccordingViewHolder(item, viewHolder)) {
                viewHolder = null;
            }
        }

        // no reusable view of the matching type, inflate a new one
        if (viewHolder == null) {
            convertView = inflater.inflate(getLayoutRes(item), parent, false);
            viewHolder = getNewViewHolder(item, convertView);
            convertView.setTag(viewHolder);
        }
        setViewValues(position, item, viewHolder);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled items cannot be clicked or selected in the list.
        return items[position].enabled && super.isEnabled(position);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Maps the item class to its row layout. It returns -1 for any class other than the three
     * concrete kinds.
     */
    private static int getLayoutRes(NavigationDrawerItem item) {
        if (item instanceof NavigationDrawerSmallItem) {
            return R.layout.navigation_drawer_small_item;
        } else if (item instanceof NavigationDrawerLargeItem) {
            return R.layout.navigation_drawer_large_item;
        } else if (item instanceof NavigationDrawerImageItem) {
            return R.layout.navigation_drawer_image_item;
        }
        return -1;
    }

    /**
     * Looks up the cached views inside the freshly inflated row by framework ids: icon, text1 and,
     * for small rows, cut as the divider. The holder is null when a default item is neither small
     * nor large.
     */
    private static ViewHolderItem getNewViewHolder(NavigationDrawerItem item, View parentView) {

        ViewHolderItem viewHolder = null;
        if (item instanceof NavigationDrawerDefaultItem) {

            final ImageView iconView = (ImageView) parentView.findViewById(android.R.id.icon);
            final TextView titleView = (TextView) parentView.findViewById(android.R.id.text1);

            if (item instanceof NavigationDrawerSmallItem) {
                final View bottomDivider = parentView.findViewById(android.R.id.cut);
                viewHolder = new ViewHolderSmallItem(titleView, iconView, bottomDivider);
            } else if (item instanceof NavigationDrawerLargeItem) {
                viewHolder = new ViewHolderLargeItem(titleView, iconView);
            }

        } else if (item instanceof NavigationDrawerImageItem) {
            final ImageView imageView = (ImageView) parentView.findViewById(android.R.id.icon);
            viewHolder = new ViewHolderImageItem(imageView);
        }

        return viewHolder;
    }

    private void setViewValues(int position, NavigationDrawerItem item, ViewHolderItem viewHolder) {

        if (item instanceof NavigationDrawerDefaultItem) {

            final ViewHolderDefaultItem defaultItem = (ViewHolderDefaultItem) viewHolder;
            defaultItem.titleView.setText(((NavigationDrawerDefaultItem) item).title);
            defaultItem.iconView.setImageResource(((NavigationDrawerDefaultItem) item).drawableRes);

            // The bottom divider is made visible only on the last row of the list, and only when
            // that row is a small row; a recycled small row hides it again.
            if (position == (items.length - 1) && viewHolder instanceof ViewHolderSmallItem) {
                // show bottom divider at last item
                ((ViewHolderSmallItem) defaultItem).bottomDivider.setVisibility(View.VISIBLE);
            } else if (viewHolder instanceof ViewHolderSmallItem) {
                ((ViewHolderSmallItem) defaultItem).bottomDivider.setVisibility(View.GONE);
            }

            final int textAppearance;
            // Large rows never reach the third test, so the final else covers an unselected large
            // row. For example, with selectedPosition 2, a small row at position 2 gets
            // SmallItemTitleActive and a large row at 0 gets LargeItemTitle.
            if (position == selectedPosition && viewHolder instanceof ViewHolderSmallItem) {
                textAppearance = R.style.Theme_Astrowoche_NavigationDrawerSmallItemTitleActive;
            } else if (position == selectedPosition && viewHolder instanceof ViewHolderLargeItem) {
                textAppearance = R.style.Theme_Astrowoche_NavigationDrawerLargeItemTitleActive;
            } else if (position != selectedPosition && viewHolder instanceof ViewHolderSmallItem) {
                textAppearance = R.style.Theme_Astrowoche_NavigationDrawerSmallItemTitle;
            } else {
                textAppearance = R.style.Theme_Astrowoche_NavigationDrawerLargeItemTitle;
            }
            defaultItem.titleView.setTextAppearance(context, textAppearance);

        } else if (item instanceof NavigationDrawerImageItem) {
            ((ViewHolderImageItem) viewHolder).imageView.setImageResource(((NavigationDrawerImageItem) item).drawableRes);
        }

    }

    /**
     * True only when the recycled holder was built for the same concrete item kind, so the casts
     * in setViewValues cannot fail on a reused row.
     */
    private static boolean isAccordingViewHolder(NavigationDrawerItem item, ViewHolderItem viewHolder) {
        return item instanceof NavigationDrawerSmallItem && viewHolder instanceof ViewHolderSmallItem ||
               item instanceof NavigationDrawerLargeItem && viewHolder instanceof ViewHolderLargeItem ||
               item instanceof NavigationDrawerImageItem && viewHolder instanceof ViewHolderImageItem;
    }

    /**
     * Marker type for what is stored as a row view's tag.
     */
    public static interface ViewHolderItem {}

    /**
     * The fields are private but read directly by the outer adapter, which nested-class access
     * allows.
     */
    public static class NavigationDrawerItem {
        private boolean enabled;

        public NavigationDrawerItem(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static abstract class NavigationDrawerDefaultItem extends NavigationDrawerItem {
        private String title;
        private int drawableRes;

        public NavigationDrawerDefaultItem(boolean enabled, String title, int drawableRes) {
            super(enabled);
            this.title = title;
            this.drawableRes = drawableRes;
        }

    }

    public static class NavigationDrawerLargeItem extends NavigationDrawerDefaultItem {
        public NavigationDrawerLargeItem(boolean enabled, String title, int drawableRes) {
            super(enabled, title, drawableRes);
        }

    }

    public static class NavigationDrawerSmallItem extends NavigationDrawerDefaultItem {
        public NavigationDrawerSmallItem(boolean enabled, String title, int drawableRes) {
            super(enabled, title, drawableRes);
        }
    }

    public static class NavigationDrawerImageItem extends NavigationDrawerItem {
        private int drawableRes;

        public NavigationDrawerImageItem(boolean enabled, int drawableRes) {
            super(enabled);
            this.drawableRes = drawableRes;
        }
    }

    /**
     * Caches the title and icon views shared by small and large rows, so binding avoids repeated
     * findViewById.
     */
    public static abstract class ViewHolderDefaultItem implements ViewHolderItem {

        private TextView titleView;
        private ImageView iconView;

        public ViewHolderDefaultItem(TextView titleView, ImageView iconView) {
            this.titleView = titleView;
            this.iconView = iconView;
        }
    }

    public static class ViewHolderSmallItem extends ViewHolderDefaultItem {

        /**
         * Row view shown only under the last item of the list.
         */
        private View bottomDivider;

        public ViewHolderSmallItem(TextView titleView, ImageView iconView, View bottomDivider) {
            super(titleView, iconView);
            this.bottomDivider = bottomDivider;
        }
    }

    public static class ViewHolderLargeItem extends ViewHolderDefaultItem {
        public ViewHolderLargeItem(TextView titleView, ImageView iconView) {
            super(titleView, iconView);
        }
    }

    public static class ViewHolderImageItem implements ViewHolderItem {

        private ImageView imageView;

        public ViewHolderImageItem(ImageView imageView) {
            this.imageView = imageView;
        }

    }

}
