package com.gn.codebase.memorybooster.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.clean.codebase.database.AppInfo;
import com.gn.clean.codebase.app.AppIconCache;
import com.gn.codebase.adapter.ObserverHost;
import com.gn.codebase.adapter.Refreshable;
import com.gn.codebase.config.AppConfig;
import com.gn.codebase.memorybooster.R;

import java.util.ArrayList;

/**
 * {@link android.support.v7.widget.RecyclerView.Adapter} for a RecyclerView that lists {@link
 * com.gn.clean.codebase.database.AppInfo} items.
 */
public final class MemoryAppAdapter extends ObserverHost implements ItemActionListener {

  /**
   * Set to the row's position when the force-close button is pressed in the long-press dialog, and
   * -1 until then. The item itself is not removed at that point.
   */
  public int pendingRemovePosition = -1;

  public ArrayList<AppInfo> apps;
  private LayoutInflater inflater;
  /**
   * Keys are adapter positions and only true values are ever stored, so an unchecked position has
   * no key at all.
   */
  public SparseBooleanArray checkedItems;
  private Activity activity;
  public Refreshable changeListener;
  private ObserverCallback itemCallback;

  /**
   * Instantiates the adapter
   *
   * @param activity the associated {@link android.app.Activity}
   * @param callback to notify events on data set changed
   */
  public MemoryAppAdapter(Activity activity, ObserverCallback callback) {
    super();
    this.activity = activity;
    inflater = LayoutInflater.from(activity);
    itemCallback = callback;
    checkedItems = new SparseBooleanArray();
    // apps is still null at this point, so this only empties checkedItems. It must run again once
    // apps is assigned.
    syncCheckedState();
    setHasStableIds(true);
  }

  /**
   * Records the checked state of the item at the given position in {@link #checkedItems} and
   * notifies the change listener
   */
  @Override
  public final void onItemChecked(int position, boolean checked) {
    // delete instead of put(position, false) keeps size() equal to the number of checked items,
    // which removeCheckedItems and getCheckedSize rely on.
    if (checked) {
      checkedItems.put(position, true);
    } else {
      checkedItems.delete(position);
    }
    if (changeListener != null) changeListener.refresh();
  }

  /** Remove all items in {@link #checkedItems} container from the adapter data set */
  public final void removeCheckedItems() {
    // Goes from the highest key down. removeItem shifts every key above the removed one, so lower
    // indexes still name the same items. Example: with {2, 5} checked, removing 5 first leaves 2
    // at index 0; removing 2 first would turn 5 into 4.
    for (int i = checkedItems.size() - 1; i >= 0; i--) {
      removeItem(checkedItems.keyAt(i));
    }
  }

  /**
   * Computes and returns total size of all checked items
   *
   * @return total size of the checked items
   */
  public final long getCheckedSize() {
    if (apps == null) return 0;
    long size = 0;
    // Each key must be a valid index into apps, or get() throws.
    for (int i = 0; i < checkedItems.size(); i++) {
      int position = checkedItems.keyAt(i);
      size += apps.get(position).size;
    }
    return size;
  }

  @Override
  public final void onItemClick(int position) {
    // do nothing
  }

  @Override
  public final void onItemLongClick(final int position) {
    final AlertDialog.Builder builder =
            new AlertDialog.Builder(
                    activity,
                    AppConfig.instance
                            .getPreferences()
                            .getInt(
                                    "KEY_DIALOG_THEME",
                                    R.style.AppCompatAlertDialogMemoryBoosterStyle));
    // Called only so the cache exists before its static icons map is read. The returned instance
    // is not used.
    AppIconCache.getInstance(activity.getApplicationContext());
    builder
            .setIcon(AppIconCache.icons.get(apps.get(position).packageName))
            .setTitle(apps.get(position).appName)
            .setMessage(
                    activity.getResources().getString(R.string.dialog_package_name)
                            + apps.get(position).packageName)
            .setPositiveButton(
                    R.string.dialog_force_close,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(DialogInterface dialog, int id) {
                        // For example, "com.example.app" gives the URI "package:com.example.app".
                        pendingRemovePosition = position;
                        Uri packageUri = Uri.parse("package:" + apps.get(position).packageName);
                        Intent uninstallIntent =
                                new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                        activity.startActivity(uninstallIntent);
                      }
                    })
            .setNegativeButton(
                    R.string.dialog_add_to_wl,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(DialogInterface dialog, int id) {
                        // The white-list row stores the package. Its usage memory is zeroed, as
                        // the cleaner never writes a white-listed row again. Then the row leaves
                        // this list and the callback is told, in that order.
                        ContentValues values = new ContentValues();
                        values.put("package", apps.get(position).packageName);
                        activity
                                .getContentResolver()
                                .insert(
                                        Uri.parse(
                                                AppConfig.instance
                                                        .getConfig()
                                                        .getString("CONTENT_URI_KEY_WHITE_LIST")),
                                        values);
                        ContentValues usage = new ContentValues();
                        usage.put("memory", 0);
                        activity.getContentResolver().update(
                                Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP_USAGE")),
                                usage,
                                "package=?",
                                new String[]{apps.get(position).packageName});
                        removeItem(position);
                        if (itemCallback != null) itemCallback.onDataChanged();
                      }
                    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /** Update the internal container of {@link #checkedItems} with all default state of checked */
  public final void syncCheckedState() {
    // Items flagged disabled start checked, and all others start unchecked.
    checkedItems.clear();
    if (apps == null) return;
    for (int i = 0; i < apps.size(); i++) {
      if (apps.get(i).disabled) {
        checkedItems.put(i, true);
      }
    }
  }

  /**
   * Remove the item at the given position from the adapter and shift the positions in {@link
   * #checkedItems} accordingly
   *
   * @param position the item position in dataSet
   */
  public final void removeItem(int position) {
    // Keys below the removed position stay, keys above drop by one, and the removed position's own
    // key is dropped. Example: {1, 3, 6} with 3 removed becomes {1, 5}.
    SparseBooleanArray newCheckedItems = new SparseBooleanArray();
    for (int i = 0; i < checkedItems.size(); i++) {
      int value = checkedItems.keyAt(i);
      if (value < position) {
        // no need to change
        newCheckedItems.put(value, true);
      } else if (value > position) {
        // need to be subtracted by 1 since position already removed
        newCheckedItems.put(value - 1, true);
      }
    }
    checkedItems = null;
    checkedItems = newCheckedItems;

    // actually remove item from adapter
    apps.remove(position);
    // Only this removal is notified, so other rows keep the position they were bound with. The
    // holder listeners therefore read getAdapterPosition() at click time.
    notifyItemRemoved(position);
  }

  @Override
  public final int getItemCount() {
    if (apps == null) return 0;
    return apps.size();
  }

  @Override
  public final long getItemId(int position) {
    // Stable ids come from the AppInfo hash, not from the position, so they survive removals.
    return apps.get(position).hashCode();
  }

  @Override
  public final int getItemViewType(int position) {
    return 1;
  }

  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    if (holder instanceof AppViewHolder) {
      final AppViewHolder appViewHolder = (AppViewHolder) holder;
      appViewHolder.primaryText.setText(apps.get(position).appName);
      appViewHolder.secondaryText.setText(apps.get(position).versionName);
      AppIconCache.getInstance(activity.getApplicationContext())
              .loadIcon(apps.get(position).packageName, appViewHolder.iconView);
      // Holders are recycled, so the check state is reapplied on every bind. A missing key means
      // unchecked.
      appViewHolder.checkBox.setChecked(checkedItems.get(position, false));
    }
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.layout_list_item_memory, parent, false);
    // The holder forwards check and long-press events back to this adapter.
    return new AppViewHolder(view, this);
  }

  /** {@link RecyclerView.ViewHolder} implementation to wrap list item views */
  static final class AppViewHolder extends RecyclerView.ViewHolder {
    ImageView iconView;
    TextView primaryText;
    TextView secondaryText;
    CheckBox checkBox;
    private ItemActionListener actionListener;

    /**
     * Create a ViewHolder with the given layout view, set listeners to the checkbox and the item
     * itself
     *
     * @param itemView inflated layout used as list item
     * @param listener to notify when interaction events happen
     */
    public AppViewHolder(View itemView, MemoryAppAdapter listener) {
      super(itemView);
      actionListener = listener;

      iconView = (ImageView) itemView.findViewById(R.id.list_item_icon_memory);
      primaryText = (TextView) itemView.findViewById(R.id.list_item_primary_memory);
      secondaryText =
              (TextView) itemView.findViewById(R.id.list_item_secondary_memory);
      checkBox = (CheckBox) itemView.findViewById(R.id.list_item_checkbox_memory);
      checkBox.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                  // NO_POSITION means the holder is no longer in the data set, so the click is ignored.
                  if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                  actionListener.onItemChecked(getAdapterPosition(), ((CheckBox) v).isChecked());
                }
              });
      itemView.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                  // Tapping the whole row goes through performClick, so the checkbox toggles first
                  // and its listener reports the new state.
                  checkBox.performClick();
                }
              });
      itemView.setOnLongClickListener(
              new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                  // Returning false leaves the long press unconsumed when the row has no position.
                  if (getAdapterPosition() == RecyclerView.NO_POSITION) return false;
                  actionListener.onItemLongClick(getAdapterPosition());
                  return true;
                }
              });
    }
  }
}
