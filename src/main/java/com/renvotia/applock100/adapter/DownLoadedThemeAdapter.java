/*
 * Fills a grid with theme thumbnails from a list the caller hands in, marks the chosen theme with
 * a check image, and opens DownLoadedThemeActivity when a thumbnail is tapped. Cells are recycled
 * through a ViewHolder kept in each cell's tag, so getView resets every view it touches on each
 * bind. The chosen theme is read from stored user settings by package name on every bind, so the
 * mark follows the stored value and not any state held in the adapter.
 */
package com.renvotia.applock100.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renvotia.applock100.R;
import com.renvotia.applock100.model.Themes;
import com.renvotia.applock100.ui.DownLoadedThemeActivity;
import com.renvotia.applock100.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DownLoadedThemeAdapter extends BaseAdapter
{
    private String TAG = "DownLoadedThemeAdapter";
    LayoutInflater inflater;
    Context ctx;
    /**
     * The constructor replaces this with the caller's list and keeps a reference to it, so changes
     * the caller makes later show up after refresData.
     */
    ArrayList<Themes> themeList = new ArrayList<>();

    public DownLoadedThemeAdapter(Context c, ArrayList<Themes> themeList)
    {
        this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ctx = c;
        this.themeList = themeList;
    }

    @Override
    public int getCount()
    {
        return themeList.size();
    }

    @Override
    public Themes getItem(int position)
    {
        return themeList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder Holder;

        if (convertView == null)
        {
            Holder = new ViewHolder();
            // Passing the parent with attachToRoot false applies the layout params from the item
            // XML but leaves adding the cell to the GridView.
            convertView = inflater.inflate(R.layout.grid_item_changetheme, parent, false);
            Holder.backimg1 = (ImageView) convertView.findViewById(R.id.ivtheme);
            Holder.imgSelect = (ImageView) convertView.findViewById(R.id.img_select);
            // The holder stored in the tag lets a recycled cell skip the findViewById lookups.
            convertView.setTag(Holder);
        } else
        {
            Holder = (ViewHolder) convertView.getTag();
        }

        try
        {
            // The first (default) theme counts as selected when none has been chosen yet
            if (Utils.getFromUserDefaults(ctx, "SelectedThemePackageName").equals(themeList.get(position).packagename)) {
                Holder.imgSelect.setVisibility(View.VISIBLE);
                Holder.imgSelect.setImageResource(R.drawable.ic_correct_gree);
            } else if (Utils.getFromUserDefaults(ctx, "SelectedThemePackageName").length() == 0 && position == 0) {
                Holder.imgSelect.setVisibility(View.VISIBLE);
                Holder.imgSelect.setImageResource(R.drawable.ic_correct_gree);
            } else {
                // Hiding is needed because a recycled cell may still show the mark from another
                // position; INVISIBLE keeps the cell's layout size unchanged.
                Holder.imgSelect.setVisibility(View.INVISIBLE);
            }

            // Native entries, such as the default theme the fragments build, show the bundled
            // drawable instead of loading a URL.
            if (themeList.get(position).isNative)
            {
                Picasso.with(ctx).load(R.drawable.theme_default).into(Holder.backimg1);
            } else
            {
                Log.e("image", "" + themeList.get(position));
                // Picasso loads asynchronously into the ImageView, and the empty callback ignores
                // both success and error.
                Picasso.with(ctx).load(themeList.get(position).themeImage).into(Holder.backimg1, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });
            }

            // A new listener is set on each bind so the captured position matches the row a
            // recycled cell now shows.
            Holder.backimg1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(ctx, DownLoadedThemeActivity.class);
                    // The whole list goes as a Serializable ArrayList extra, along with the tapped
                    // index and its package name.
                    intent.putExtra("themeList", themeList);
                    intent.putExtra("selectedThemePosition", position);
                    intent.putExtra("selectedThemePackageName", themeList.get(position).packagename);
                    ctx.startActivity(intent);
                }
            });

        } catch (Exception ex)
        {
            // Bind errors are only printed, and the cell is still returned with whatever it
            // already showed.
            ex.printStackTrace();
        }
        return convertView;
    }


    public void refresData()
    {
        // Tells the grid its data is invalid so it redraws the cells, and getView rereads the
        // stored selection.
        notifyDataSetInvalidated();
    }

    public class ViewHolder
    {
        ImageView backimg1, imgSelect;
    }

}
