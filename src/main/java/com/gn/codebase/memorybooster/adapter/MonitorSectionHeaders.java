/*
 * Supplies section headers for the monitor list. Each item's category is its section ID, and the
 * header text is chosen from that category. Categories -1, 0 and 1 map to the user running, user
 * not running and system not running titles.
 */
package com.gn.codebase.memorybooster.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gn.codebase.customview.header.HeaderAdapter;
import com.gn.codebase.memorybooster.R;

import java.util.List;

public final class MonitorSectionHeaders implements HeaderAdapter
{
  private Activity activity;
  private List<MonitoredAppItem> items;

  public MonitorSectionHeaders(Activity activity, List<MonitoredAppItem> items)
  {
    this.activity = activity;
    this.items = items;
  }

  @Override
  public final long getSectionId(int position)
  {
    // Categories include -1, so section IDs can be negative; -1 widens to -1L.
    return items.get(position).category;
  }

  @Override
  public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent)
  {
    return new MonitorHeaderViewHolder(LayoutInflater.from(activity).inflate(R.layout.recycled_view_header, parent, false));
  }

  @Override
  public final void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position)
  {
    TextView title;
    int titleRes;
    if (items.get(position).category == -1)
    {
      title = ((MonitorHeaderViewHolder)viewHolder).title;
      titleRes = R.string.hibernate_monitor_header_user_running;
    }
    else if (items.get(position).category == 0)
    {
      title = ((MonitorHeaderViewHolder)viewHolder).title;
      titleRes = R.string.hibernate_monitor_header_user_not_running;
    }
    else if (items.get(position).category == 1)
    {
      ((MonitorHeaderViewHolder)viewHolder).title.setText(R.string.hibernate_monitor_header_system_not_running);
      return;
    }
    else
    {
      // Any other category returns without setting text, so the header keeps whatever text it last
      // had.
      return;
    }
    title.setText(titleRes);
  }

  final static class MonitorHeaderViewHolder extends RecyclerView.ViewHolder
  {
    TextView title;

    public MonitorHeaderViewHolder(View v)
    {
      super(v);
      title = (TextView)v.findViewById(R.id.list_header);
    }
  }

}
