/*
 * Adapts a list of AppItem entries to RecyclerView rows with an optional selection mode. Each row
 * holder forwards clicks to the adapter through ItemActionListener. A plain click opens the app's
 * system details page. A checkbox click records or drops the package name in checkedItems under
 * the row's position. A long click outside selection mode asks callback to start selecting.
 * setSelectionMode and each check change rebind every row, and onBindViewHolder reads
 * selectionMode and checkedItems to show and set the checkboxes.
 */
package com.gn.codebase.memorybooster.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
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
import com.gn.codebase.memorybooster.R;

import java.util.ArrayList;

public final class HibernateListAdapter extends ObserverHost implements ItemActionListener
{
  /** Activity that contains this List */
  public Activity activity;
  /** This adapter's LayoutInflater */
  private LayoutInflater inflater;
  /** Apps shown in this list */
  public ArrayList<AppItem> items;
  /**
   * When true, onBindViewHolder shows each row's checkbox and long clicks no longer reach
   * callback.
   */
  public boolean selectionMode;
  /**
   * May be null, in which case long clicks do nothing.
   */
  public SelectionRequestListener callback;
  /**
   * Maps adapter position to package name; a key being present is what marks that row as checked.
   */
  public SparseArray checkedItems;
  /**
   * Told to refresh after every check change, before the rows are rebound; may be null.
   */
  private Refreshable selectionListener;

  public HibernateListAdapter(Activity activity, ArrayList<AppItem> items, Refreshable selectionListener)
  {
    this.activity = activity;
    this.inflater = LayoutInflater.from(activity);
    this.items = items;
    this.selectionListener = selectionListener;
    this.checkedItems = new SparseArray();
    // IDs come from getItemId, which uses each item's hashCode.
    setHasStableIds(true);
  }

  /**
   * ########################################################################## ################ ITEM ACTION LISTENER METHODS ###############
   * ##########################################################################
   */

  @Override
  public final void onItemClick(final int position)
  {
    // Opens the system settings page for the app; for package name p the URI is package:p.
    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + items.get(position).packageName)));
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

    // Rebinding all rows makes each checkbox re-read checkedItems.
    notifyDataSetChanged();
  }

  public final void setSelectionMode(boolean selectionMode)
  {
    this.selectionMode = selectionMode;
    // Entering or leaving selection mode starts from an empty selection.
    this.checkedItems.clear();
    notifyDataSetChanged();
  }

  @Override
  public final void onItemLongClick(int position)
  {
    // While selecting, a long click is ignored, so callback is not asked again.
    if (!selectionMode && callback != null)
    {
      callback.onSelectionRequested();
    }
  }

  static final class HibernateViewHolder extends RecyclerView.ViewHolder
  {
    ImageView icon;
    TextView title;
    CheckBox checkBox;
    View checkContainer;
    private ItemActionListener listener;

    public HibernateViewHolder(View v, final HibernateListAdapter listener)
    {
      super(v);
      this.listener = listener;
      icon = (ImageView)v.findViewById(R.id.list_item_icon_hibernate);
      title = (TextView)v.findViewById(R.id.list_item_primary_hibernate);
      checkBox = (CheckBox)v.findViewById(R.id.list_item_checkbox_hibernate);
      checkContainer = v.findViewById(R.id.list_item_checkbox_controller);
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

      // IN SELECTION MODE, CLICKING THE ITEM TOGGLES THE CHECKBOX; OTHERWISE IT OPENS THE APP DETAILS
      v.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          // checkContainer is visible only when onBindViewHolder saw selection mode, so its
          // visibility stands in for the mode here.
          if (checkContainer.getVisibility() == View.VISIBLE)
          {
            // performClick toggles the checkbox and runs its click listener, which reports the new
            // checked state to onItemChecked.
            checkBox.performClick();
          }
          // SANITY CHECK
          else if (getAdapterPosition() != RecyclerView.NO_POSITION)
          {
            listener.onItemClick(getAdapterPosition());
          }
        }
      });
      // LONG CLICK
      v.setOnLongClickListener(new View.OnLongClickListener()
      {
        @Override
        public final boolean onLongClick(View v)
        {
          // SANITY CHECK
          if (getAdapterPosition() == RecyclerView.NO_POSITION)
          {
            return false;
          }

          // HAND OFF CALLBACK
          listener.onItemLongClick(getAdapterPosition());
          // Returning true consumes the long press, so the row's click listener does not also
          // fire.
          return true;
        }
      });
    }
  }

  /**
   * ########################################################################## ################ RECYCLER VIEW ADAPTER METHODS ###############
   * ##########################################################################
   */

  @Override
  public final int getItemCount()
  {
    // A null list shows as empty.
    return items == null ? 0 : items.size();
  }

  @Override
  public final long getItemId(int position)
  {
    return items.get(position).hashCode();
  }

  @Override
  public final int getItemViewType(int position)
  {
    return 1;
  }

  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    if (holder instanceof HibernateViewHolder)
    {
      HibernateViewHolder vh = (HibernateViewHolder)holder;
      vh.title.setText(items.get(position).label);
      // Category 2 is the group HibernateSectionHeaders titles as hibernated; those titles get
      // their own colour.
      if (items.get(position).category == 2)
      {
        vh.title.setTextColor(ContextCompat.getColor(activity, R.color.hibernate_color));
      }
      else
      {
        vh.title.setTextColor(ContextCompat.getColor(activity, R.color.primary_text));
      }
      // Icons load through AppIconCache keyed by package name, using the application context
      // rather than the activity.
      AppIconCache.getInstance(activity.getApplicationContext()).loadIcon(items.get(position).packageName, vh.icon);
      if (selectionMode)
      {
        vh.checkContainer.setVisibility(View.VISIBLE);
        // A row counts as checked when checkedItems has an entry at its position.
        vh.checkBox.setChecked(checkedItems.get(position) != null);
      }
      else
      {
        vh.checkContainer.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    return new HibernateViewHolder(inflater.inflate(R.layout.layout_list_item_hibernate, parent, false), HibernateListAdapter.this);
  }

  /**
   * Implemented by the host to switch the list into selection mode after a long click.
   */
  public interface SelectionRequestListener
  {
    public void onSelectionRequested();
  }
}
