/*
 * Shows the white-listed packages, loaded with a CursorLoader sorted by package name ignoring
 * case, and lets the user check rows and delete them. onCreateView builds the list, hint and clear
 * button; onActivityCreated then attaches the adapter and starts loader 0. Each loader result sets
 * the hint, divider and button visibility and is swapped into WhiteListAdapter. Checked rows are
 * kept by adapter position, written by each row's checkbox listener and read back when a row is
 * bound; the clear button deletes the provider row for each kept position by its _id.
 */
package com.gn.codebase.memorybooster.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.clean.codebase.app.AppIconCache;
import com.gn.codebase.adapter.CursorRecyclerAdapter;
import com.gn.codebase.config.AppConfig;
import com.gn.codebase.customview.decoration.ItemDividerDecoration;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.util.ViewUtils;

public class WhiteListFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private WhiteListAdapter adapter;
    private RecyclerView listView;
    private Button clearButton;
    private View hintView;
    private RecyclerView.ItemDecoration itemDecoration;

    public static WhiteListFragment newInstance(){
        return new WhiteListFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already run at this point, so listView exists for the adapter to attach
        // to.
        adapter = new WhiteListAdapter(getActivity());
        listView.setAdapter(adapter);

        // Loader id 0 with no arguments; this fragment receives the create, finish and reset
        // callbacks.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                "_id",
                "package",
        };

        // The sort ignores case, so "a.pkg" and "B.pkg" come out in that order.
        return new CursorLoader(getActivity(),
                Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_WHITE_LIST")),
                projection, null, null,
                "package COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        // An empty list shows the hint, drops the divider and hides the clear button's container.
        // Rows bring the divider back, once.
        if(cursor.getCount() == 0) {
            hintView.setVisibility(View.VISIBLE);
            listView.removeItemDecoration(itemDecoration);
            ((ViewGroup)clearButton.getParent()).setVisibility(View.GONE);
        } else {
            listView.removeItemDecoration(itemDecoration);
            listView.addItemDecoration(itemDecoration);
            hintView.setVisibility(View.GONE);
            ((ViewGroup)clearButton.getParent()).setVisibility(View.VISIBLE);
        }

        // The cursor is handed to the adapter only after the visibility and divider updates.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // On reset the adapter is given null so that it no longer uses the loader's old cursor.
        adapter.swapCursor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_memory_booster_white_list, container, false);
        hintView = rootView.findViewById(R.id.hint);

        listView = (RecyclerView) rootView.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setHasFixedSize(true);
        // A zero remove duration makes deleted rows vanish at once instead of animating out.
        listView.getItemAnimator().setRemoveDuration(0);
        itemDecoration = new ItemDividerDecoration(getActivity());
        // Added here for the first layout; onLoadFinished removes it when the list is empty and
        // re-adds it when there are rows.
        listView.addItemDecoration(itemDecoration);

        clearButton = (Button) rootView.findViewById(R.id.clean_button);
        clearButton.setBackground(ViewUtils.getButtonBackground(getActivity()));
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.removeCheckedApps();
            }
        });

        return rootView;
    }

    final static class ItemHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView label;
        CheckBox checkBox;

        public ItemHolder(final View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.list_item_icon_wl);
            label = (TextView) itemView.findViewById(R.id.list_item_primary_wl);
            checkBox = (CheckBox) itemView.findViewById(R.id.list_item_checkbox_wl);

            // A tap anywhere on the row clicks the checkbox, which toggles it and fires its change
            // listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.performClick();
                }
            });
        }

    }

    final class WhiteListAdapter extends CursorRecyclerAdapter {

        Activity activity;
        private LayoutInflater inflater;
        /**
         * Keys are adapter positions; a checked row is stored with the value true.
         */
        SparseBooleanArray checkedItems;

        public WhiteListAdapter(Activity a) {
            super(a);
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            checkedItems = new SparseBooleanArray();
        }

        public void removeCheckedApps(){
            // Goes from the highest key down. Each key whose value is true is deleted from the
            // map, and the _id read from the cursor that getItem returns for that key is appended
            // to the white-list URI, so _id 42 gives a URI ending in "/42", which is then deleted.
            for(int i = checkedItems.size() - 1; i >= 0; --i) {
                int key = checkedItems.keyAt(i);
                if (checkedItems.get(key)) {
                    checkedItems.delete(key);
                }

                Cursor cursor = (Cursor) getItem(key);
                activity.getContentResolver().delete(Uri.parse(
                                AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_WHITE_LIST")
                                        + "/" + cursor.getInt(cursor.getColumnIndex("_id"))
                        ), null, null
                );
            }
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            final ItemHolder itemHolder = (ItemHolder) holder;

            String packageName = cursor.getString(cursor.getColumnIndex("package"));

            AppIconCache
                    .getInstance(WhiteListFragment.this.getActivity().getApplicationContext())
                    .loadIcon(packageName, itemHolder.icon);

            // The label comes from the installed app; a package that is no longer installed shows
            // its package name instead.
            try {
                ApplicationInfo info = activity.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
                itemHolder.label.setText(info.loadLabel(activity.getPackageManager()).toString());
            } catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
                itemHolder.label.setText(packageName);
            }

            // For checkbox listeners
            itemHolder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking records the row's current adapter position as true; unchecking
                    // deletes that position.
                    if (isChecked) {
                        checkedItems.put(itemHolder.getAdapterPosition(), true);
                    } else {
                        checkedItems.delete(itemHolder.getAdapterPosition());
                    }
                }
            });

            // For recycler views, states are controlled manually by you
            boolean checked = checkedItems.get(itemHolder.getAdapterPosition(), false);
            // The listener is set before this call, so if setChecked changes the state, it is this
            // row's new listener that fires, and it writes back the same value just read for this
            // position.
            itemHolder.checkBox.setChecked(checked);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same white-list item layout, inflated without attaching it to the
            // parent.
            return new ItemHolder(inflater.inflate(R.layout.layout_list_item_whitelist, parent, false));
        }
    }
}
