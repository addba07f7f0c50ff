/*
 * Supplies one cell per RecommendApp to the exit dialog's grid. Each cell is a horizontal
 * LinearLayout holding a square ImageView, and its icon loads asynchronously through
 * DownloadImageTask. Sizes are converted from dp to pixels once, in the constructor.
 */
package com.dordato;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordato.JXTGEngine.RecommendApp;

import java.util.List;

public class JxtgListAdapter extends BaseAdapter {
    private List<RecommendApp> mList;
    private Context mContext;
    public static final int ICON_SIZE_DP = 50;
    /**
     * These starting pixel values are replaced in the constructor by 50dp and 10dp converted for
     * the screen density.
     */
    int mIconSize = 40;
    int mMargin = 6;

    public JxtgListAdapter(Context context,List<RecommendApp> list) {
        mList = list;
        mContext = context;
        mIconSize = DensityUtil.dip2px(mContext,ICON_SIZE_DP);
        mMargin = DensityUtil.dip2px(mContext,10);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since entries carry no id of their own.
        return position;
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent/*parent==gridview*/){
        Context context = mContext;
        LinearLayout lay = new LinearLayout(context);
        lay.setOrientation(LinearLayout.HORIZONTAL);
        ImageView image = new ImageView(context);
        LinearLayout.LayoutParams imgllp = new LinearLayout.LayoutParams(mIconSize,mIconSize);
        imgllp.setMargins(mMargin,mMargin,mMargin,mMargin);
        lay.addView(image,imgllp);
        
        RecommendApp recommendApp = mList.get(position);
        String url = recommendApp.iconUrl;
        if(!TextUtils.isEmpty(url)){
            new DownloadImageTask(context,image).execute(url);
        }
        return lay;
    }
}
