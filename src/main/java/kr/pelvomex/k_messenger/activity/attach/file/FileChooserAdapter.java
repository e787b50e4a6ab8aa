/*
 * Backs the attachment file picker list: getView binds each FileInfo to a recycled row with an
 * icon, a name and a check mark, while toggleItemChecked and getCheckedFileUris track and report
 * the rows the user marked. Checked state is one set of list positions shared by the toggle, the
 * row binding and the URI export, so it always refers to whatever entry currently sits at that
 * index in the data list. Folder rows show a fixed icon and hide the check mark. Image files get
 * an asynchronously loaded thumbnail, and other files get an icon chosen by file type.
 */
package kr.pelvomex.k_messenger.activity.attach.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.util.CommonUtils;

public class FileChooserAdapter extends BaseAdapter
{
    private static final String TAG = "FileChooserAdapter";
    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private ArrayList<FileInfo> mData = null;
    /**
     * Positions of checked rows. The LinkedHashSet keeps each position once and remembers the
     * order in which they were first checked, and getCheckedFileUris reports them in that order.
     */
    private LinkedHashSet<Integer> mCheckedHash = new LinkedHashSet<Integer>();
    private DisplayImageOptions mDisplayOptions = null;

    public FileChooserAdapter(Context context, ArrayList<FileInfo> data)
    {
        mContext = context;
        mData = data;
        init();
    }

    private void init()
    {
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCheckedHash = new LinkedHashSet<Integer>();

        // Thumbnail settings: resetViewBeforeLoading clears a recycled view's old bitmap before
        // loading, EXIF orientation is applied, decoding downsamples by powers of two, and RGB_565
        // uses 2 bytes per pixel instead of 4, which halves thumbnail memory.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(true);
        builder.delayBeforeLoading(0);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        mDisplayOptions = builder.build();
    }

    /**
     * Flips the checked state of position and shows the new state on the row's check view. The
     * item must be a row returned by getView, because its tag is cast to ViewHolder.
     */
    public void toggleItemChecked(View item, int position)
    {
        boolean isChecked = mCheckedHash.contains(position);
        if(isChecked == true)
            mCheckedHash.remove(position);
        else
            mCheckedHash.add(position);
        ViewHolder holder = (ViewHolder)item.getTag();
        // isChecked holds the state before the flip, so its negation is the new state.
        holder.vCheckBox.setSelected(!isChecked);
    }

    public boolean isItemChecked(int position)
    {
        return mCheckedHash.contains(position);
    }

    public int getCheckedItemCount()
    {
        return (mCheckedHash != null) ? mCheckedHash.size() : 0;
    }

    /**
     * Converts each checked position to a file URI in the order the positions were checked. For
     * example, checking positions 5 and then 2 yields the URIs of entries 5 and 2 in that order.
     * With nothing checked it returns an empty list.
     */
    public ArrayList<Uri> getCheckedFileUris()
    {
        ArrayList<Uri> retArray = new ArrayList<Uri>();
        for(int position : mCheckedHash)
        {
            FileInfo fi = (FileInfo)getItem(position);
            retArray.add(Uri.fromFile(new File(fi.getPath())));
        }
        return retArray;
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View retView = convertView;
        // Only a new row is inflated and has its child views cached in a ViewHolder. Recycled rows
        // reuse the cached lookups.
        if(retView == null)
        {
            retView = mInflater.inflate(R.layout.list_item_file_chooser,parent,false);
            ImageView ivIcon = (ImageView)retView.findViewById(R.id.iv_icon_list_item_file_chooser);
            TextView tvFileName = (TextView)retView.findViewById(R.id.tv_file_name_list_item_file_chooser);
            View vCheckbox = retView.findViewById(R.id.v_checkbox_list_item_file_chooser);
            ViewHolder tag = new ViewHolder();
            tag.ivIcon = ivIcon;
            tag.tvName = tvFileName;
            tag.vCheckBox = vCheckbox;
            retView.setTag(tag);
        }

        FileInfo info = (FileInfo)getItem(position);
        ViewHolder tag = (ViewHolder)retView.getTag();
        String fileName = info.getFileName();
        tag.tvName.setText(fileName);
        tag.vCheckBox.setVisibility((info.isFolder()==true) ? View.GONE : View.VISIBLE);
        // This is set on every bind because a recycled row still carries the selection of the
        // position it showed before.
        tag.vCheckBox.setSelected((mCheckedHash.contains(position) == true));
        if(info.isFolder() == true)
        {
            // A recycled row may still have a thumbnail load running for an earlier image.
            // Cancelling it stops that bitmap from replacing the folder icon.
            ImageLoader.getInstance().cancelDisplayTask(tag.ivIcon);
            tag.ivIcon.setImageResource(R.drawable.ico_folder);
        }
        else
        {
            if(shouldLoadImageAsync(fileName) == true)
            {
                // The loader takes a URI string, so the file scheme is put in front of the path.
                ImageLoader.getInstance().displayImage("file://"+info.getPath(), tag.ivIcon, mDisplayOptions);
            }
            else
            {
                // Cancel any pending image load on this recycled view before setting a static icon
                ImageLoader.getInstance().displayImage(null, tag.ivIcon, mDisplayOptions);
                int resId = getIconResIdByFileExtension(fileName);
                tag.ivIcon.setImageResource(resId);
            }
        }

        return retView;
    }

    private boolean shouldLoadImageAsync(String fileName)
    {
        return CommonUtils.isImageFIle(CommonUtils.getFileExtension(fileName));
    }

    private int getIconResIdByFileExtension(String fileName)
    {
        // Any type other than image, video, zip and sound falls back to the document icon.
        switch (CommonUtils.getFileType(fileName)) {
            case IMAGE:
                return R.drawable.ico_img;
            case VIDEO:
                return R.drawable.ico_video;
            case ZIP:
                return R.drawable.ico_zip;
            case SOUND:
                return R.drawable.ico_sound;
            default:
                return R.drawable.ico_document;
        }
    }

    private class ViewHolder
    {
        ImageView ivIcon = null;
        TextView tvName = null;
        View vCheckBox = null;
    }
}
