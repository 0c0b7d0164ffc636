/*
 * Lists apps as rows with a name, an icon and two toggles, a CheckBox and a SwitchCompat, both
 * mirroring each App's status flag. Callers load rows with AddMydata, flip one with setSelected
 * and read the backing list through returndata, and each change calls notifyDataSetChanged so the
 * list redraws. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.renvotia.applock100.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvotia.applock100.R;
import com.renvotia.applock100.model.App;
import com.renvotia.applock100.utils.Utils;

import java.util.ArrayList;

public class MyAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    /**
     * Owned by the adapter: AddMydata copies the caller's items into it and does not keep the
     * caller's list.
     */
    private ArrayList<App> data = new ArrayList<>();
    private Context ctx;
    private String TAG = "MyAdapter";

    public MyAdapter(Context c)
    {
        ctx = c;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public App getItem(int position)
    {
        return data.get(position);
    }


    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Changes the App object in place, so the list from returndata sees it too; a position outside
     * the data throws IndexOutOfBoundsException.
     */
    public void setSelected(int position, boolean status)
    {
        data.get(position).status = status;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder Holder;
        if (convertView == null)
        {
            Holder = new ViewHolder();
            // Inflated with a null parent, so the layout params from the root of the row XML are
            // not applied.
            convertView = inflater.inflate(R.layout.list_item_app, null);
            Holder.txtappname = (TextView) convertView.findViewById(R.id.txtappname);
            Holder.imgicon = (ImageView) convertView.findViewById(R.id.imgicon);
            Holder.switchCompat = (SwitchCompat) convertView.findViewById(R.id.tgOnOff1);
            Holder.tgonoff = (CheckBox) convertView.findViewById(R.id.tgOnOff);
            convertView.setTag(Holder);
        } else
        {
            Holder = (ViewHolder) convertView.getTag();
        }
        try
        {
            Holder.txtappname.setText(data.get(position).getAppname());
            // The typeface comes from Utils on every bind.
            Holder.txtappname.setTypeface(Utils.getTypeface(ctx));
            Holder.imgicon.setImageDrawable(data.get(position).getAppsIcon());
            // Both toggles are set on each bind so a recycled row never keeps the state of the app
            // it showed before.
            Holder.tgonoff.setChecked(data.get(position).status);
            Holder.switchCompat.setChecked(data.get(position).status);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return convertView;
    }

    class ViewHolder
    {
        TextView txtappname;
        ImageView imgicon;
        CheckBox tgonoff;
        SwitchCompat switchCompat;
    }

    /**
     * Returns the live backing list, not a copy, and changes made to it reach the screen only
     * after a notify call on the adapter.
     */
    public ArrayList<App> returndata()
    {
        return data;
    }


    public void AddMydata(ArrayList<App> files)
    {
        try
        {
            // Clearing before addAll replaces the rows. A null files makes addAll throw after the
            // clear; that is caught and leaves the list empty.
            data.clear();
            data.addAll(files);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs even after a failure, so the list shows the current data, which may be empty.
        notifyDataSetChanged();
    }
}
