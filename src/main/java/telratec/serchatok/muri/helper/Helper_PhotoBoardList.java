/*
 * Binds photo-board rows, maps keyed by "btitle", "busername", "bComment", "sex" and "bfile1",
 * into recycled list-item views. getView sets the title and comment in the system sans-serif face
 * and the poster name in a bundled font, colored by sex. It then passes the row's image URL, or a
 * fixed drawable URI when the URL is empty, to the ImageLoader singleton. The nested
 * AnimateFirstDisplayListener has its own static list of shown URIs, separate from the
 * member-circle adapter's, so each image fades in only on its first display after this adapter is
 * built.
 */
package telratec.serchatok.muri.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import telratec.serchatok.muri.R;

public class Helper_PhotoBoardList extends BaseAdapter{
	private Context context;
	/**
	 * Kept by reference. Each row needs non-null values for all five keys, since each is converted
	 * with toString.
	 */
	private final ArrayList<HashMap<Object,Object>> al;
	Bitmap iconBm;
	Typeface typeFace;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public Helper_PhotoBoardList( Context con, ArrayList<HashMap<Object,Object>> objectlist ){
		iconBm = null;
		context = con;
		al = objectlist;
		
		// Resets this class's static shown-URI list, which also affects any other live instance of
		// this adapter.
		AnimateFirstDisplayListener.displayedImages.clear();
		// Same wait and fallback drawables as the member-circle adapter, but the bitmap is drawn
		// unchanged rather than clipped to a circle.
		options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.img_load_wait) // resource or drawable
        .showImageForEmptyUri(R.drawable.bg_payment)
        .showImageOnFail(R.drawable.bg_payment)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .displayer(new SimpleBitmapDisplayer()) // default
        .build();
		
		typeFace = Typeface.createFromAsset(context.getAssets(), "KBIZhanmaumgothicH.ttf");
	}

	public int getCount() {
		return al.size();
	}

	public Object getItem( int position ) {
		return al.get(position);
	}

	public long getItemId( int position ) {
		// Every row reports id 0.
		return 0L;
	}

	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final HashMap<Object,Object> hm = al.get( position );
		
		ViewHolder holder;
		// Rows are inflated without a parent, hence the InflateParams suppression. The holder kept
		// in the tag avoids repeated findViewById calls on reused rows.
		if (convertView == null) {
			convertView = vi.inflate(R.layout.new_listitem_photoboard, null);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);
		}
		else 
			holder = (ViewHolder) convertView.getTag();
		
		
		holder.btitle.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
		holder.btitle.setText( hm.get("btitle").toString() );
		
		// Any other sex value leaves the text color the recycled view last had.
		if( hm.get("sex").toString().equals("M") ){
			holder.text.setTextColor( Color.parseColor("#8697ff") );
		}else if( hm.get("sex").toString().equals("F") ){
			holder.text.setTextColor( Color.parseColor("#ff7373") );
		}
		holder.text.setTypeface(typeFace,Typeface.NORMAL);
		holder.text.setText( hm.get("busername").toString() );
		
		holder.bcomment.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
		holder.bcomment.setText( hm.get("bComment").toString() );
		
		// Logs every row's file value at error level on each bind.
		Log.e("bfile",hm.get("bfile1").toString());
		// An empty "bfile1" still goes through the loader, with a fixed drawable URI. The image
		// view is therefore rebound on every call instead of keeping another row's image.
		if( !hm.get("bfile1").toString().equals("") ){
			ImageLoader.getInstance().displayImage(hm.get("bfile1").toString().replaceAll(" ", "%20"), holder.icon, options, animateFirstListener);
		}else{
			
			ImageLoader.getInstance().displayImage("drawable://2130837694", holder.icon, options, animateFirstListener);
		}
		
		// Crop-to-fill is applied on every bind, whichever branch loaded the image.
		holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return convertView;
	}

	private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.text = (TextView) v.findViewById(R.id.text);
        holder.btitle = (TextView) v.findViewById(R.id.btitle);
        holder.bcomment = (TextView) v.findViewById(R.id.bcomment);
        holder.icon = (ImageView) v.findViewById(R.id.icon);
        return holder;
    }
    
	private static class ViewHolder {
		public ImageView icon;
		public TextView text;
		public TextView btitle;
		public TextView bcomment;
	}
	
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
