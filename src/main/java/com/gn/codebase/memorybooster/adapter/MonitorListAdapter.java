/*
 * Adapts a list of MonitoredAppItem entries to rows that always show a checkbox. Tapping a row or
 * its checkbox records or drops the package name in checkedItems under the row's position.
 * removeCheckedApps then inserts each checked package into a content provider whose URI comes from
 * AppConfig, and removes those rows. Each subtitle shows the last-used duration and a coloured GCM
 * mark. Tapping a subtitle that contains GCM opens an explaining dialog.
 */
package com.gn.codebase.memorybooster.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.clean.codebase.app.AppIconCache;
import com.gn.codebase.adapter.ObserverHost;
import com.gn.codebase.adapter.Refreshable;
import com.gn.codebase.config.AppConfig;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.util.TimeFormatter;

import java.util.ArrayList;

public final class MonitorListAdapter extends ObserverHost implements ItemActionListener
{
  /** Activity that contains this List */
  public Activity activity;
  /** This adapter's LayoutInflater */
  private LayoutInflater inflater;
  /** Apps shown in this list */
  public ArrayList<MonitoredAppItem> items;
  /**
   * Maps adapter position to package name; removeCheckedApps relies on the keys being current
   * positions.
   */
  public SparseArray checkedItems;
  /**
   * Refreshed after every check change; may be null.
   */
  private Refreshable selectionListener;

  public MonitorListAdapter(Activity activity, ArrayList<MonitoredAppItem> items, Refreshable selectionListener)
  {
    this.activity = activity;
    this.inflater = LayoutInflater.from(this.activity);
    this.items = items;
    this.selectionListener = selectionListener;
    this.checkedItems = new SparseArray();
    setHasStableIds(true);
  }

  /**
   * Walks checkedItems from its highest key down, since SparseArray keeps keys sorted ascending.
   * With positions 2 and 5 checked, 5 is removed first and 2 still points at the same item; going
   * upward, removing 2 would shift the item at 5 to position 4.
   */
  public final void removeCheckedApps()
  {
    for (int i = checkedItems.size() - 1; i >= 0; i--)
    {
      int checkedItem = checkedItems.keyAt(i);
      ContentValues values = new ContentValues();
      values.put("package", (String)checkedItems.valueAt(i));
      // Each checked package is written to the provider before its row is removed; the URI is read
      // from config on every pass.
      activity.getContentResolver().insert(Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_HIBERNATE_LIST")), values);
      items.remove(checkedItem);
      // Only the removed row is announced, which lets RecyclerView animate just that row out.
      notifyItemRemoved(checkedItem);
    }
    // Cleared once all rows are gone, since the old keys no longer match positions.
    checkedItems.clear();
  }

  /**
   * ========================================================================== ================ ITEM ACTION LISTENER METHODS ===============
   * ==========================================================================
   */

  @Override
  public final void onItemClick(final int position)
  {
    // NOT NEED
  }

  @Override
  public final void onItemChecked(final int position, final boolean check)
  {
    if (check)
    {
      checkedItems.put(position, items.get(position).packageName);
    }
    else
    {
      checkedItems.delete(position);
    }

    if (selectionListener != null)
    {
      selectionListener.refresh();
    }

    notifyDataSetChanged();
  }

  /**
   * MonitorViewHolder sets no long-click listener, so its rows never call this.
   */
  @Override
  public final void onItemLongClick(int position)
  {
    // NOT NEED
  }

  /**
   * Non-static so its listeners can use the adapter's activity to show the GCM dialog.
   */
  private final class MonitorViewHolder extends RecyclerView.ViewHolder
  {
    ImageView icon;
    TextView title;
    TextView subtitle;
    CheckBox checkBox;
    private ItemActionListener listener;

    public MonitorViewHolder(View v, final MonitorListAdapter listener)
    {
      super(v);
      this.listener = listener;
      icon = (ImageView)v.findViewById(R.id.list_item_icon_app);
      title = (TextView)v.findViewById(R.id.list_item_primary_app);
      subtitle = (TextView)v.findViewById(R.id.list_item_secondary_app);
      subtitle.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          // onBindViewHolder puts GCM in the subtitle only for items that use it, so only those
          // rows open the dialog.
          if (((TextView)view).getText().toString().contains("GCM"))
          {
            // The dialog theme is read from preferences, falling back to the memory booster alert
            // style.
            new AlertDialog.Builder(activity, AppConfig.instance.getPreferences().getInt("KEY_DIALOG_THEME", R.style.AppCompatAlertDialogMemoryBoosterStyle)).setTitle(R.string.hibernate_monitor_gcm_explain_title).setMessage(R.string.hibernate_monitor_gcm_explain_message).setPositiveButton(android.R.string.ok, null).create().show();
          }
        }
      });
      checkBox = (CheckBox)v.findViewById(R.id.list_item_check);
      checkBox.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          // SANITY CHECK
          if (getAdapterPosition() == RecyclerView.NO_POSITION)
          {
            return;
          }

          // HAND OFF CALLBACK
          listener.onItemChecked(getAdapterPosition(), ((CheckBox)view).isChecked());
        }
      });

      // LOOK: BEING CLICKED ON ENTIRE ITEM IS THE SAME AS CLICKING ON THE CHECKBOX:
      v.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          // performClick toggles the checkbox first, so its listener reads the new checked state.
          checkBox.performClick();
        }
      });
    }
  }

  /**
   * ========================================================================== ================ RECYCLER VIEW ADAPTER METHODS ===============
   * ==========================================================================
   */

  @Override
  public final int getItemCount()
  {
    return items == null ? 0 : items.size();
  }

  @Override
  public final long getItemId(int position)
  {
    // Item IDs are hash codes, matching setHasStableIds in the constructor.
    return items == null ? 0 : items.get(position).hashCode();
  }

  @Override
  public final int getItemViewType(int position)
  {
    return 1;
  }

  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    if (holder instanceof MonitorViewHolder)
    {
      MonitoredAppItem item = items.get(position);
      MonitorViewHolder vh = (MonitorViewHolder)holder;
      vh.title.setText(item.label);
      // A positive last-used time gives the duration text, with " | GCM" appended when the app
      // uses GCM.
      if (item.lastUsedTime > 0)
      {
        vh.subtitle.setVisibility(View.VISIBLE);
        String timeString = new StringBuilder().append(TimeFormatter.formatDuration(activity, item.lastUsedTime)).append(item.usesGcm ? " | GCM" : "").toString();
        int gcmMarkStringIndex = timeString.indexOf("GCM");
        // Colours the three letters of the mark: if the duration text is five characters long, " |
        // GCM" puts G at index 8 and the span covers 8 to 11.
        if (gcmMarkStringIndex > 0)
        {
          SpannableString spannableString = new SpannableString(timeString);
          spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.hibernate_gcm)), gcmMarkStringIndex, gcmMarkStringIndex + 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
          vh.subtitle.setText(spannableString);
        }
        else
        {
          vh.subtitle.setText(timeString);
        }
      }
      else if (!item.usesGcm)
      {
        // No recorded use and no GCM leaves nothing to show, so the subtitle is hidden.
        vh.subtitle.setVisibility(View.GONE);
      }
      else
      {
        vh.subtitle.setVisibility(View.VISIBLE);
        // Without a last-used time, a GCM app shows the mark alone, coloured across all three
        // characters.
        SpannableString spannableString = new SpannableString("GCM");
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.hibernate_gcm)), 0, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        vh.subtitle.setText(spannableString);
      }
      // Restores this position's checkbox from checkedItems, since recycled holders keep the
      // previous row's state.
      vh.checkBox.setChecked(checkedItems.get(position) != null);
      AppIconCache.getInstance(activity.getApplicationContext()).loadIcon(item.packageName, vh.icon);
    }
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    return new MonitorViewHolder(inflater.inflate(R.layout.layout_list_item_hibernate_monitor, parent, false), MonitorListAdapter.this);
  }
}
