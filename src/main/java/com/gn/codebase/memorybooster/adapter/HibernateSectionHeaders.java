/*
 * Supplies section headers for the hibernate list. An item's category is its section ID, and the
 * header text is chosen from the category of the item at the given position. The list reference is
 * held, not copied, so later changes to that list are seen by both methods.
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

public final class HibernateSectionHeaders implements HeaderAdapter
{
  private Activity activity;
  private List<AppItem> items;

  public HibernateSectionHeaders(Activity activity, List<AppItem> items)
  {
    this.activity = activity;
    this.items = items;
  }

  @Override
  public final long getSectionId(int position)
  {
    // The int category is widened to a long, so category 1 gives section ID 1.
    return items.get(position).category;
  }

  @Override
  public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent)
  {
    return new HibernateHeaderViewHolder(LayoutInflater.from(activity).inflate(R.layout.recycled_view_header, parent, false));
  }

  @Override
  public final void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position)
  {
    TextView title;
    int textRes;
    switch (items.get(position).category)
    {
      case 0:
        title = ((HibernateHeaderViewHolder)viewHolder).title;
        textRes = R.string.hibernate_header_pending_hibernate;
        break;
      case 1:
        title = ((HibernateHeaderViewHolder)viewHolder).title;
        textRes = R.string.hibernate_header_no_hibernate;
        break;
      case 2:
      // Category 2 shares the default branch, so any value outside 0 to 2, such as 5, also gets
      // the hibernated title.
      default:
        title = ((HibernateHeaderViewHolder)viewHolder).title;
        textRes = R.string.hibernate_header_hibernated;
    }

    title.setText(textRes);
  }

  final static class HibernateHeaderViewHolder extends RecyclerView.ViewHolder
  {
    TextView title;

    public HibernateHeaderViewHolder(View v)
    {
      super(v);
      title = (TextView)v.findViewById(R.id.list_header);
    }
  }

}
