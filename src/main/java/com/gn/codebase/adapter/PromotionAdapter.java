/*
 * Shows a list of other apps to promote, taken from four resource tables that are indexed alike.
 * The constructor keeps only entries whose package is neither this app nor already installed. It
 * copies each kept entry's package, name, description and icon into four lists that share
 * positions. The RecyclerView callbacks read those lists by position. Each row's button opens the
 * store listing for its package, first through a market URI and, if no activity handles that,
 * through a web URL.
 */
package com.gn.codebase.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.codebase.R;

import java.util.ArrayList;

public final class PromotionAdapter extends ObserverHost {
    /**
     * These four tables must keep the same length and order, because entry i of each describes one
     * app and the constructor reads all four at index i.
     */
    private static final int[] appPackageIds = new int[]{
        R.string.app_pkg_play
        , R.string.app_pkg_cleaner_master
        , R.string.app_pkg_droid_cleaner
        , R.string.app_pkg_droid_files
        , R.string.app_pkg_trash_cleaner
        , R.string.app_pkg_app_manager
        , R.string.app_pkg_data_monitor
        , R.string.app_pkg_barcode_master
        , R.string.app_pkg_memory_booster
        , R.string.app_pkg_droid_news
        , R.string.app_pkg_about_my_droid
        , R.string.app_pkg_find_fast_food
    };
    private static final int[] appNameIds = new int[]{
        R.string.app_name_play
        , R.string.app_name_promo_cleaner_master
        , R.string.app_name_droid_cleaner
        , R.string.app_name_droid_files
        , R.string.app_name_trash_cleaner
        , R.string.app_name_app_manager
        , R.string.app_name_data_monitor
        , R.string.app_name_barcode_master
        , R.string.app_name_memory_booster
        , R.string.app_name_droid_news
        , R.string.app_name_about_my_droid
        , R.string.app_name_find_fast_food
    };
    private static final int[] appDescriptionIds = new int[]{
        R.string.app_description_play
        , R.string.app_description_cleaner_master
        , R.string.app_description_droid_cleaner
        , R.string.app_description_droid_files
        , R.string.app_description_trash_cleaner
        , R.string.app_description_app_manager
        , R.string.app_description_data_monitor
        , R.string.app_description_barcode_master
        , R.string.app_description_memory_booster
        , R.string.app_description_droid_news
        , R.string.app_description_about_my_droid
        , R.string.app_description_find_fast_food
    };
    private static final int[] appIconIds = new int[]{
        R.drawable.ic_app_play
        , R.drawable.ic_app_cleaner_master
        , R.drawable.ic_app_droid_cleaner
        , R.drawable.ic_app_droid_files
        , R.drawable.ic_app_trash_cleaner
        , R.drawable.ic_app_app_manager
        , R.drawable.ic_app_data_monitor
        , R.drawable.ic_app_barcode_master
        , R.drawable.ic_app_memory_booster
        , R.drawable.ic_app_droid_news
        , R.drawable.ic_app_about_my_droid
        , R.drawable.ic_app_find_fast_food
    };
    public static byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0};
    private Activity activity;
    /**
     * Filled only by the constructor; index i of the four lists is one promoted app, so they
     * always have equal sizes.
     */
    private ArrayList<String> packageNames;
    private ArrayList<String> titles;
    private ArrayList<String> descriptions;
    private ArrayList<Integer> iconIds;

    public PromotionAdapter(Activity activity) {
        this.packageNames = new ArrayList<String>();
        this.titles = new ArrayList<String>();
        this.descriptions = new ArrayList<String>();
        this.iconIds = new ArrayList<Integer>();
        this.activity = activity;
        // Ids come from package names, which stay the same for a row across rebinds.
        setHasStableIds(true);

        // Read once, so the loop can leave this app out of its own promotion list.
        String packageName = this.activity.getPackageName();
        for (int i = 0; i < appPackageIds.length; i++) {
            if (packageName.equals(activity.getString(appPackageIds[i]))) {
                // skip itself
            } else {
                try {
                    // getPackageInfo returns only when the package is installed; the
                    // NameNotFoundException branch is the only way an entry is added.
                    this.activity.getPackageManager().getPackageInfo(activity.getString(appPackageIds[i]), 0);
                    // skip installed packages
                } catch (PackageManager.NameNotFoundException e) {
                    packageNames.add(activity.getString(appPackageIds[i]));
                    titles.add(activity.getString(appNameIds[i]));
                    descriptions.add(activity.getString(appDescriptionIds[i]));
                    iconIds.add(appIconIds[i]);
                }
            }
        }
    }

    @Override
    public final int getItemCount() {
        return packageNames.size();
    }

    @Override
    public final long getItemId(int position) {
        // Gives each row the hashCode of its package string, so the id follows the package, not
        // the position.
        return packageNames.get(position).hashCode();
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates PromotionViewHolder
        // instances.
        final PromotionViewHolder viewHolder = (PromotionViewHolder) holder;
        // The list stores drawable resource ids, so the icon is loaded from resources on each
        // bind.
        viewHolder.icon.setImageResource(iconIds.get(position));
        viewHolder.title.setText(titles.get(position));
        viewHolder.description.setText(descriptions.get(position));

        viewHolder.downloadButton.setText(R.string.app_download_button);
        // A new listener is set on each bind, replacing the one left by the holder's previous row.
        viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    // The position is read when the click happens, not when the row was bound, so
                    // the package always matches the row being clicked.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageNames.get(holder.getAdapterPosition()))));
                } catch (ActivityNotFoundException anfe) {
                    // Runs when no installed activity handles the market URI, and opens the same
                    // listing as a web page instead.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageNames.get(holder.getAdapterPosition()))));
                }
            }
        });
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for layout params but not attached, because RecyclerView
        // attaches item views itself.
        return new PromotionViewHolder(LayoutInflater.from(activity).inflate(R.layout.layout_list_item_promotion, parent, false));
    }

    /**
     * Looks up the row's four child views once, so binding only sets their content.
     */
    static final class PromotionViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
        Button downloadButton;

        public PromotionViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.list_item_icon_promotion);
            title = (TextView) view.findViewById(R.id.list_item_primary_promotion);
            description = (TextView) view.findViewById(R.id.list_item_secondary_promotion);
            downloadButton = (Button) view.findViewById(R.id.list_item_download);
        }
    }
}
