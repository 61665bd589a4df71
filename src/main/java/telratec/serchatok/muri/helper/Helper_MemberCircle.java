/*
 * Binds member rows, each a map with string keys such as "username", "age", "sex" and "profile",
 * into recycled list-item views. getView keeps a ViewHolder in each row view's tag and sets every
 * text field in one bundled font. It derives a shown age from a stored year, then either shows a
 * sex-specific placeholder icon or passes the profile URL to the shared ImageLoader singleton.
 * Loaded images report back to AnimateFirstDisplayListener, whose static list of shown URIs makes
 * each image fade in only the first time it appears after an adapter is built.
 */
package telratec.serchatok.muri.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import telratec.serchatok.muri.R;

public class Helper_MemberCircle extends BaseAdapter{
	private Context context;
	/**
	 * Kept by reference, not copied. Every row must hold non-null "sex", "age", "location",
	 * "username", "interestment" and "profile" values, because each is converted with toString.
	 */
	private final ArrayList<HashMap<Object,Object>> al;
	String sex;
	Bitmap iconBm;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	Typeface typeFace;

	public Helper_MemberCircle( Context con, ArrayList<HashMap<Object,Object>> objectlist, String sex ){
		iconBm = null;
		context = con;
		al = objectlist;
		this.sex = sex;
		
		// The shown-URI list is static, so clearing it here makes images fade in again for this
		// adapter and for any other live adapter of this class.
		AnimateFirstDisplayListener.displayedImages.clear();
		// Images are cached in memory and on disk and drawn as circles. A wait drawable shows
		// while loading, and a fixed drawable shows for an empty URI or a failed load.
		options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.img_load_wait) // resource or drawable
        .showImageForEmptyUri(R.drawable.bg_payment)
        .showImageOnFail(R.drawable.bg_payment)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .displayer(new CircleBitmapDisplayer())
        .build();
		// The font is loaded once per adapter rather than on every getView call.
		typeFace = Typeface.createFromAsset(con.getAssets(), "KBIZhanmaumgothicH.ttf");
	}

	public int getCount() {
		return al.size();
	}

	public Object getItem( int position ) {
		return al.get(position);
	}

	public long getItemId( int position ) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0L;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final HashMap<Object,Object> hm = al.get( position );
		ViewHolder holder;
		// A null convertView means no row is being recycled, so one is inflated and its child
		// views are looked up once and stored in the tag. Reused rows read them back from the tag.
		if (convertView == null) {
			convertView = vi.inflate(R.layout.new_listitem_membercircle, null);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);
		}
		else 
			holder = (ViewHolder) convertView.getTag();
		
		holder.text.setTypeface(typeFace,Typeface.BOLD);
		
		// Sex values other than "M" or "F" leave whatever icon the recycled view last showed.
		if( hm.get("sex").toString().equals("M") )
			holder.icon.setImageResource(R.drawable.new_img_man); 
		else if( hm.get("sex").toString().equals("F") )
			holder.icon.setImageResource(R.drawable.new_img_woman);
		
		Date d = new Date();
		int cyear = d.getYear() + 1900;
		int myear = Integer.parseInt(hm.get("age").toString());
		// The "age" value is read as a year, and the current year counts as one. For example, a
		// year ten less than the current one shows 11. A non-numeric value makes parseInt throw
		// NumberFormatException.
		int intAge = (cyear - myear + 1);
		
		holder.textAge.setTypeface(typeFace,Typeface.NORMAL);
		holder.textlocation.setTypeface(typeFace,Typeface.NORMAL);
		holder.textAge.setText(intAge+"");
		holder.textlocation.setText( hm.get("location").toString());
		holder.text.setText( hm.get("username").toString() );
		
		holder.textIntroduce.setTypeface(typeFace,Typeface.NORMAL);
		
		// "introduce" is the only field that may be absent. Setting an empty string also clears
		// text left over in a recycled view.
		if( hm.get("introduce")!= null){
			holder.textIntroduce.setText( hm.get("introduce").toString() );
		}else{
			holder.textIntroduce.setText("");
		}
		holder.textinterest.setTypeface(typeFace,Typeface.NORMAL);
		holder.textinterest.setText( hm.get("interestment").toString() );
		
		
		// Any profile value other than "default" is treated as an image URL, with spaces encoded
		// as %20. Both branches set both visibilities because the view may be recycled from a row
		// of the other kind.
		if( !hm.get("profile").toString().equals("default")  ){
			holder.icon_exists.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(hm.get("profile").toString().replaceAll(" ", "%20"), holder.icon_exists, options, animateFirstListener);
		}else{
			holder.icon_exists.setVisibility(View.GONE);
			holder.icon.setVisibility(View.VISIBLE);
		}

		holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return convertView;
	}

	private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.text = (TextView) v.findViewById(R.id.text);
        holder.textAge = (TextView) v.findViewById(R.id.textAge);
        holder.textIntroduce = (TextView) v.findViewById(R.id.textintroduce);
        holder.textinterest = (TextView) v.findViewById(R.id.textinterest);
        holder.textlocation = (TextView) v.findViewById(R.id.textlocation);
        holder.icon = (ImageView) v.findViewById(R.id.icon);
        holder.icon_exists = (ImageView) v.findViewById(R.id.icon_exists);
        return holder;
    }
	
	private static class ViewHolder {
		public ImageView icon;
		public TextView text;
		public TextView textAge;
		public TextView textlocation;
		public TextView textIntroduce;
		public TextView textinterest;
		public ImageView icon_exists;
	}
	
	/**
	 * Fades an image in over 500 ms only on the first successful load of its URI. Later loads of
	 * the same URI appear at once.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Shared by every listener of this class and so by every adapter in this file. contains
		 * scans the list, which grows by one entry per distinct URI until the next constructor
		 * clears it.
		 */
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
