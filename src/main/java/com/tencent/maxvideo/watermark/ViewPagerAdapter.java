/*
 * Feeds a ViewPager one page per WatermarkInfo in a list shared with its creator, caching each
 * page's IWatermark by position. instantiateItem builds a ViewPagerItem the first time a position
 * appears, tags its view with it and adds the view to the container; later calls reload the cached
 * page. destroyItem only frees the image and keeps the view in place, while delete drops a page by
 * folder path, shifts the cached keys and lets getItemPosition re-place the pages.
 */
package com.tencent.maxvideo.watermark;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.maxvideo.tools.TCLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewPagerAdapter extends PagerAdapter {
    private static final String TAG = ViewPagerAdapter.class.getSimpleName();
    /**
     * Set by the first page built at the pager's current item, after which the listener is not
     * called again.
     */
    private boolean mFirstAddItem = false;
    private Context mContext;

    /**
     * The last container given to instantiateItem, used by delete to detach a view; null until a
     * page is built.
     */
    private ViewGroup mVG;
    private List<WatermarkInfo> mList;
    private HashMap<Integer, IWatermark> mHashMap;
    private OnAddItemListener mOnAddItemListener;

    public ViewPagerAdapter(Context context, List<WatermarkInfo> list) {
        mContext = context;
        mList = list;
        mHashMap = new HashMap<Integer, IWatermark>();
    }

    /**
     * Null for a position never instantiated or shifted away by delete; that case is logged.
     */
    public IWatermark getItem(int position) {
        IWatermark item = mHashMap.get(position);
        if (item == null) {
            TCLog.w(TAG, String.format("getItem but null. positon:%d mHashMap.size:%d", position, mHashMap.size()));
        }

        return mHashMap.get(position);
    }

    /**
     * Searches cached pages only, in HashMap order, skipping mType 0; a page never shown is not
     * found.
     */
    public IWatermark getWatermark(String path) {
        TCLog.d(TAG, TAG + " " + "getWatermark()"+ ", " + "path:" + path);
        Iterator<Map.Entry<Integer, IWatermark>> e = mHashMap.entrySet().iterator();
        while(e.hasNext()){
            Map.Entry<Integer, IWatermark> entry = e.next();
            IWatermark v = entry.getValue();
            WatermarkInfo m = v.getWatermarkInfo();
            if(m.mType != 0 && m.mDir.equals(path)){
                TCLog.d(TAG, TAG + " " + "getWatermark()"+ ", " + "v:" + v);
                return v;
            }
        }
        return null;
    }

    /**
     * Example: with pages cached at 0 to 4, deleting the one at 2 leaves keys 0 to 3 holding the
     * old 0, 1, 3 and 4. An unmatched path still calls notifyDataSetChanged.
     */
    public void delete(String path) {
        IWatermark water = null;
        int position = -1;
        Iterator<Map.Entry<Integer, IWatermark>> e = mHashMap.entrySet().iterator();
        while(e.hasNext()){
            Map.Entry<Integer, IWatermark> entry = e.next();
            IWatermark v = entry.getValue();
            WatermarkInfo m = v.getWatermarkInfo();
            if(m.mType != 0 && m.mDir.equals(path)){
                water = v;
                position = entry.getKey();
                e.remove();
                break;
            }
        }
        // The later cached entries move down by one, so position keys stay aligned with mList.
        for (int i = position + 1; water != null && i <= mList.size(); i++) {
            IWatermark next = mHashMap.remove(i);
            if (next != null) {
                mHashMap.put(i - 1, next);
            }
        }
        if (mVG != null && water != null) {
            mVG.removeView(water.getView());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /** A page's position in mList, or none for a deleted watermark's page. */
    @Override
    public int getItemPosition(Object object) {
        int position = mList.indexOf(((IWatermark) ((View) object).getTag()).getWatermarkInfo());
        return position < 0 ? POSITION_NONE : position;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        TCLog.d(TAG, TAG + " " + "isViewFromObject()"+ ", " + "arg0:" + arg0 + " arg1:" + arg1);
        // The object returned by instantiateItem is the page view itself, so identity suffices.
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int pos, Object object) {
        // The view stays in the container and in the cache, so a later instantiateItem for this
        // position reloads it instead of building a new one.
        IWatermark v = (IWatermark) ((View) object).getTag();
        v.recycle();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View tmp = null;
        // A cached page's view was added when first built, so it is not added again.
        if (mHashMap.containsKey(position)) {
            IWatermark v = mHashMap.get(position);
            v.reload();
            tmp = v.getView();
        } else {
            // 第一次显示的item初始化
            IWatermark v = new ViewPagerItem(mContext);
            v.setWatermarkInfo(mList.get(position));
            mHashMap.put(position, v);

            // The listener fires only once, for the page at the pager's current item, with
            // isFirstItem always true.
            if (mFirstAddItem == false && position == ((ViewPager) container).getCurrentItem()) {
                mFirstAddItem = true;
                if (mOnAddItemListener != null) {
                    mOnAddItemListener.onAddItemListener(position, v, true);
                }
            }

            tmp = v.getView();
            tmp.setTag(v);
            container.addView(tmp);
            notifyDataSetChanged();
        }
        TCLog.d("1107", "container.getChildCount()：" + container.getChildCount());
        mVG = container;
        return tmp;
    }

    public void setOnAddItemListener(OnAddItemListener listener) {
        mOnAddItemListener = listener;
    }

    public interface OnAddItemListener {
        /**
         * 加载VIewPager当前Item的时候 onAddItemListener 会被回调
         */
        void onAddItemListener(int pos, IWatermark v, boolean isFirstItem);
    }

    public List<WatermarkInfo> getWatermarkList() {
        return mList;
    }

}
