/*
 * Binds a list of image buckets to rows that show each bucket's display name, its image count and
 * a thumbnail of its latest image. Rows are recycled through a ViewHolder kept in the view's tag.
 * Every bind overwrites all three views, so nothing from a previous position stays on screen. The
 * shared ImageLoader loads thumbnails asynchronously, using the same decode options as the file
 * chooser.
 */
package kr.pelvomex.k_messenger.activity.attach.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import kr.pelvomex.k_messenger.R;

public class ImageBucketAdapter extends BaseAdapter
{
    private static final String TAG = "ImageBucketAdapter";
    private ArrayList<ImageBucketInfo> mData = null;
    private Context mContext = null;
    private LayoutInflater mInfalter = null;
    private DisplayImageOptions mDisplayOptions = null;

    public ImageBucketAdapter(Context context, ArrayList<ImageBucketInfo> data)
    {
        mContext = context;
        mData = data;
        init();
    }

    private void init()
    {
        mInfalter = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // resetViewBeforeLoading clears a recycled row's old thumbnail before the new one arrives,
        // and RGB_565 with power-of-two sampling keeps decoded bitmaps small.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(true);
        builder.delayBeforeLoading(0);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        mDisplayOptions = builder.build();
    }

    @Override
    public int getCount()
    {
        return (mData == null) ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return (mData == null) ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row gets the constant id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View retView = convertView;
        if(retView == null)
        {
            retView = mInfalter.inflate(R.layout.list_item_bucket_info, parent, false);
            ImageView ivThumb = (ImageView)retView.findViewById(R.id.iv_thumb_list_item_bucket_info);
            TextView tvDisplayName = (TextView)retView.findViewById(R.id.tv_display_name_list_item_bucket_info);
            TextView tvCount = (TextView)retView.findViewById(R.id.tv_count_list_item_bucket_info);
            ViewHolder tag = new ViewHolder();
            tag.ivThumb = ivThumb;
            tag.tvCount = tvCount;
            tag.tvDisplayName = tvDisplayName;
            retView.setTag(tag);
        }
        ViewHolder tag = (ViewHolder)retView.getTag();
        ImageBucketInfo info = (ImageBucketInfo)getItem(position);
        tag.tvDisplayName.setText(info.getDisplayName());
        // The count is turned into text first, because an int passed to setText would be read as a
        // string resource id.
        tag.tvCount.setText(String.valueOf(info.getImageCount()));
        // The path goes to the loader unchanged as its URI. When it is unset, the getter gives an
        // empty string, not null.
        ImageLoader.getInstance().displayImage(info.getLatestImageFilePath(), tag.ivThumb, mDisplayOptions);
        return retView;
    }

    private class ViewHolder
    {
        ImageView ivThumb = null;
        TextView tvDisplayName = null;
        TextView tvCount = null;
    }
}
