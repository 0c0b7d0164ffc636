/*
 * Fills the featured-theme grid with one thumbnail per theme and loads each image from its URL
 * through Picasso. Cells are recycled through a ViewHolder kept in the view tag, and an entry with
 * no image URL gets an empty cell. Taps are handled by the item click listener that
 * FeaturedFragment sets on the grid, not here.
 */
package com.renvotia.applock100.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renvotia.applock100.R;
import com.renvotia.applock100.model.Themes;
import com.renvotia.applock100.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FeaturedThemeAdapter extends BaseAdapter
{

    LayoutInflater inflater;
    Context ctx;
    int item_id = 0;
    /**
     * The constructor replaces this with the caller's list and keeps a reference to it.
     */
    List<Themes> themeList = new ArrayList<>();


    public FeaturedThemeAdapter(Context c, ArrayList<Themes> themeList)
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder Holder;

        if (convertView == null)
        {
            Holder = new ViewHolder();
            // Inflated with a null parent, so the layout params from the root of the item XML are
            // not applied.
            convertView = inflater.inflate(R.layout.grid_item_changetheme, null);
            Holder.backimg1 = (ImageView) convertView.findViewById(R.id.ivtheme);
            // Only the thumbnail is looked up; the check-mark view of the shared layout stays as
            // the XML inflates it.
            convertView.setTag(Holder);
        } else
        {
            Holder = (ViewHolder) convertView.getTag();
        }

        try
        {


            if (position == Utils.getIntFromUserDefaults(ctx, "param_valid_doneimagetheme"))
            {

            }
            Log.e("image", "" + themeList.get(position));
            // A cell with no image URL is cleared, so a recycled cell shows no earlier theme.
            if (themeList.get(position).themeImage != null) {
                // Loads the URL asynchronously and ignores both callback outcomes.
                Picasso.with(ctx).load(themeList.get(position).themeImage).into(Holder.backimg1, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });
            } else {
                // Cancelling first stops a pending load from an earlier position from finishing
                // after the image is cleared.
                Picasso.with(ctx).cancelRequest(Holder.backimg1);
                Holder.backimg1.setImageDrawable(null);
            }

        } catch (Exception ex)
        {
            // Bind errors are only printed, and the cell is returned as it is.
            ex.printStackTrace();
        }
        return convertView;
    }


    public class ViewHolder
    {
        ImageView backimg1, ivdonetheme;
    }

}
