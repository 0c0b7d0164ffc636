/*
 * Supplies the pages of a theme pager from a caller-owned list of Themes. instantiateItem inflates
 * a preview page, adds it to the container and returns the view itself as the page key.
 * destroyItem removes that same view again. Native themes show a bundled drawable, while the
 * others load themeImage through Picasso.
 */
package com.renvotia.applock100.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvotia.applock100.R;
import com.renvotia.applock100.model.Themes;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * One page per theme, showing its preview: the bundled default picture for the native theme, the
 * theme's image otherwise.
 */
public class ThemePagerAdapter extends PagerAdapter {

    private String TAG = "ThemePagerAdapter";
    Context ctx;
    LayoutInflater inflater;
    ArrayList<Themes> themeList = new ArrayList<>();

    public ThemePagerAdapter(Context c, ArrayList<Themes> themeList) {
        this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ctx = c;
        this.themeList = themeList;
    }

    @Override
    public int getCount() {
        return themeList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, which instantiateItem returns, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.pager_item_theme, container, false);
        ImageView ivPreview = (ImageView) view.findViewById(R.id.iv_theme_preview);

        if (themeList.get(position).isNative) {
            ivPreview.setImageResource(R.drawable.theme_default);
        } else {
            Picasso.with(ctx).load(themeList.get(position).themeImage).into(ivPreview);
        }

        // The page has to be added to the container here, because the pager only shows what
        // instantiateItem attaches.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
