/*
 * Shows CPU usage per app. The header first animates up to the usage and temperature passed as
 * arguments. A cursor loader then queries a content URI for rows with non-zero CPU usage, highest
 * first. When the cursor arrives, the progress wheel is hidden, the header is reset to the rounded
 * sum of all rows, and the cursor goes to the list adapter, which turns each row into an icon, a
 * label, a percent text and a bar. Views are found in onCreateView, the adapter and loader are
 * wired in onActivityCreated, which runs after it, and onLoaderReset clears the adapter's cursor.
 */
package com.gn.codebase.memorybooster.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.clean.codebase.app.AppIconCache;
import com.gn.codebase.adapter.CursorRecyclerAdapter;
import com.gn.codebase.adapter.ObserverHost;
import com.gn.codebase.adapter.animator.ItemAnimator;
import com.gn.codebase.config.AppConfig;
import com.gn.codebase.customview.ProgressWheel;
import com.gn.codebase.customview.UpdateTextView;
import com.gn.codebase.customview.decoration.ItemDividerDecoration;
import com.gn.codebase.customview.progress.ProgressBarDeterminate;
import com.gn.codebase.memorybooster.R;

public class CpuDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks, ObserverHost.ObserverCallback {

    /**
     * These are the initial header values from the arguments; the usage is replaced once the
     * loader reports the summed rows.
     */
    private int cpuUsage;
    private int cpuTemperature;

    private RecyclerView cpuList;
    private CpuUsageAdapter adapter;

    private UpdateTextView cpuUsageText;
    private ProgressWheel progressWheel;

    public static CpuDetailFragment newInstance(int cpuUsage, int temperature) {
        CpuDetailFragment fragment = new CpuDetailFragment();
        Bundle args = new Bundle();
        args.putInt("extra_key_cpu_usage", cpuUsage);
        args.putInt("extra_key_cpu_temp", temperature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so cpuList already exists when the adapter is set.
        adapter = new CpuUsageAdapter(getActivity());
        cpuList.setAdapter(adapter);
        // Loader id 0 lives on this fragment's loader manager and ends with the fragment.
        // initLoader reuses an existing loader with that id, so a recreated fragment gets the
        // current cursor again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            cpuUsage = getArguments().getInt("extra_key_cpu_usage");
            cpuTemperature = getArguments().getInt("extra_key_cpu_temp");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] projection = new String[]{"_id", "package", "cpu_usage"};
        // The filter drops apps with zero usage, so an empty cursor means no app has usage above
        // zero, which onLoadFinished reports with a snackbar.
        final String where = "cpu_usage != 0";

        // The URI is read from the shared config each time a loader is created rather than held as
        // a constant.
        Uri baseUri = Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP_USAGE"));
        // Descending order puts the heaviest app at the top of the list.
        return new CursorLoader(getActivity(), baseUri, projection, where, null, "cpu_usage DESC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_cpu_detail, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressWheel = (ProgressWheel) v.findViewById(R.id.progress_wheel);

        cpuList = (RecyclerView) v.findViewById(R.id.cpu_usage_list);
        cpuList.setLayoutManager(new LinearLayoutManager(getActivity()));
        cpuList.setHasFixedSize(true);
        cpuList.addItemDecoration(new ItemDividerDecoration(getActivity()));
        cpuList.setItemAnimator(new ItemAnimator());
        // Rows added to the list animate for 500 ms.
        cpuList.getItemAnimator().setAddDuration(500);

        cpuUsageText = (UpdateTextView) v.findViewById(R.id.cpu_usage);
        // Shows the argument value until onLoadFinished replaces it with the summed rows.
        cpuUsageText.setTextAnimationUp(cpuUsage);

        final UpdateTextView cpuTemp = (UpdateTextView) v.findViewById(R.id.cpu_temperature);
        cpuTemp.setTextAnimationUp(cpuTemperature);
        return v;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // With the raw LoaderCallbacks type the data arrives as Object; it is the Cursor built by
        // onCreateLoader.
        Cursor newCursor = (Cursor) data;
        progressWheel.setVisibility(View.GONE);
        // Sums the float usage of every row, so 12.4 and 3.3 give 15.7, shown as 16 after
        // rounding; with no rows the sum stays 0.
        float cpusTotal = 0;
        if(newCursor.getCount() > 0) {
            newCursor.moveToFirst();
            while(!newCursor.isAfterLast()) {
                cpusTotal += newCursor.getFloat(newCursor.getColumnIndex("cpu_usage"));
                newCursor.moveToNext();
            }
        } else {
            final Snackbar snackBar = Snackbar.make(cpuList, R.string.no_high_cpu_app, Snackbar.LENGTH_SHORT);
            // Passing null leaves the snackbar with only its message and no action.
            snackBar.setAction(null, null).show();
        }
        cpuUsageText.setTextAnimationUp(Math.round(cpusTotal));
        adapter.swapCursor(newCursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Null drops the adapter's reference to the cursor the loader is about to release.
        adapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds rows of the loader cursor to CpuViewHolder rows, keeping the activity for icon
     * loading, package lookup and inflating.
     */
    private final class CpuUsageAdapter extends CursorRecyclerAdapter {

        private Activity activity;
        private LayoutInflater inflater;

        public CpuUsageAdapter(Activity activity) {
            super(activity);
            this.activity = activity;
            this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
            final CpuViewHolder cpuHolder = (CpuViewHolder) viewHolder;
            final String packageName = cursor.getString(cursor.getColumnIndex("package"));
            final float cpuUsage = cursor.getFloat(cursor.getColumnIndex("cpu_usage"));
            // Icons load through the shared cache, keyed by package name and built with the
            // application context.
            AppIconCache.getInstance(activity.getApplicationContext()).loadIcon(packageName, cpuHolder.icon);
            try {
                // If the package can no longer be found, the row shows the package name.
                ApplicationInfo ai = activity.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
                cpuHolder.primaryText.setText(ai.loadLabel(activity.getPackageManager()).toString());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                cpuHolder.primaryText.setText(packageName);
            }
            // Usage below 1 shows as <1.0% with its bar set to 1, so 0.4 gives <1.0% and progress
            // 1, while 37.8 is truncated to 37% and progress 37.
            float realUsage = cpuUsage;
            if(cpuUsage >= 1f) {
                cpuHolder.secondaryText.setText((int)cpuUsage + "%");
            } else {
                realUsage = 1F;
                cpuHolder.secondaryText.setText("<1.0%");
            }
            cpuHolder.progressBar.setProgress((int)realUsage);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated against the parent without being attached, because RecyclerView
            // attaches it itself.
            final View v = inflater.inflate(R.layout.layout_list_item_cpu, parent, false);
            return new CpuViewHolder(v);
        }
    }

    /**
     * Holds the four views of a row, found once when the row is inflated, so binding needs no more
     * lookups.
     */
    final class CpuViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView primaryText;
        public TextView secondaryText;
        public ProgressBarDeterminate progressBar;

        public CpuViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.list_item_icon_cpu);
            primaryText = (TextView) itemView.findViewById(R.id.list_item_primary_cpu);
            secondaryText = (TextView) itemView.findViewById(R.id.list_item_secondary_cpu);
            progressBar = (ProgressBarDeterminate) itemView.findViewById(R.id.list_item_progress);
        }
    }
}
