/*
 * Backs a grid of media folders with a list of BucketEntry supplied by the caller. getView
 * recycles cells through a ViewHolder kept in each view's tag and fills name and thumbnail from
 * the entry at that position. The list is held by reference, so the caller's later changes show
 * once the adapter is notified.
 */
package com.renvotia.applock100.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvotia.applock100.R;
import com.renvotia.applock100.model.BucketEntry;

import java.util.ArrayList;

/**
 * Grid adapter over media folders (buckets): each cell shows the folder's thumbnail, taken from
 * its bucketUrl, and the folder's name.
 */
public class BucketGridAdapter extends BaseAdapter {

    LayoutInflater inflater;
    Context mContext;
    ArrayList<BucketEntry> bucketList = new ArrayList<>();

    /**
     * isVideo: the gallery passes false; no cell depends on it.
     */
    public BucketGridAdapter(Context context, ArrayList<BucketEntry> bucketList, boolean isVideo) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
        this.bucketList = bucketList;
    }

    @Override
    public int getCount() {
        return bucketList.size();
    }

    @Override
    public BucketEntry getItem(int position) {
        return bucketList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an entry when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled cell is available. The new cell stores its
        // ViewHolder as its tag, so later reuse skips the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.grid_item_bucket, null);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.bucketThumbnail);
            holder.name = (TextView) convertView.findViewById(R.id.bucketName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BucketEntry entry = bucketList.get(position);
        holder.name.setText(entry.bucketName);
        Glide.with(mContext).load("file://" + entry.bucketUrl).placeholder(R.drawable.background_drawable)
                .centerCrop().into(holder.thumbnail);

        return convertView;
    }

    public class ViewHolder {
        ImageView thumbnail;
        TextView name;
    }
}
