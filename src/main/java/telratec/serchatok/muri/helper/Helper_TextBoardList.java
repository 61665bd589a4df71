/*
 * Binds text-board posts into list rows showing the poster's name, age, text and how long ago the
 * post was made, plus a per-row chat button. getView parses the row's "dt" string, which may carry
 * a Korean AM or PM marker, into a Date. It turns the elapsed seconds into a label in years, days,
 * hours, minutes or seconds. Rows whose "buseridx" equals the id given to the constructor show a
 * delete button instead of the chat button. Tapping chat reads the default shared preferences and
 * does one of three things: sends users without a stored id to signup, blocks same-sex chats with
 * a toast, or opens the chat screen.
 */
package telratec.serchatok.muri.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import telratec.serchatok.muri.R;
import telratec.serchatok.muri.motion.Motion_ChatScreen;
import telratec.serchatok.muri.motion.Motion_Signup;

public class Helper_TextBoardList extends BaseAdapter{
	private Context context;
	private final ArrayList<HashMap<Object,Object>> al;
	Bitmap iconBm;
	SharedPreferences sharedPref;
	String useridx;
	
	/**
	 * useridx is compared as a string with each row's "buseridx" to choose which button is shown.
	 */
	public Helper_TextBoardList( Context con, ArrayList<HashMap<Object,Object>> objectlist, String useridx ){
		iconBm = null;
		context = con;
		al = objectlist;
		this.useridx = useridx;
		
		// Preferences are read when the chat button is clicked, not at bind time, so changes made
		// after the list is built still apply.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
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

	@SuppressLint({ "InflateParams", "SimpleDateFormat" })
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final HashMap<Object,Object> hm = al.get( position );
		
		ViewHolder holder;
		// Rows are inflated without a parent, and their child views are cached in the tag for
		// reuse.
		if (convertView == null) {
			convertView = vi.inflate(R.layout.new_listitem_textboard, null);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);
		}
		else 
			holder = (ViewHolder) convertView.getTag();
		
		holder.text.setText( hm.get("busername").toString() );
		holder.textarticle.setText( hm.get("bcontent").toString() );
		holder.text.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
		holder.textarticle.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
		
		Date d = new Date();
		int cyear = d.getYear() + 1900;
		int myear = Integer.parseInt(hm.get("age").toString());
		// The current year counts as one: a stored year ten less than the current one shows "11"
		// followed by a suffix.
		int intAge = (cyear - myear + 1);
	
		holder.textAge.setText( intAge+"세 " );
		holder.textAge.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
		if( hm.get("sex").toString().equals("M") ){
			holder.text.setTextColor( Color.parseColor("#8697ff") );
		}else if( hm.get("sex").toString().equals("F") ){
			holder.text.setTextColor( Color.parseColor("#ff7373") );
		}
		// "dt" must match "yyyy-MM-dd HH:mm:ss" once any AM or PM marker and the space after it
		// are removed. Every row also needs non-null "busername", "bcontent", "age", "sex" and
		// "buseridx" values.
		String bdt = hm.get("dt").toString();
		String timeString = "";
		boolean nightf = false;
		if( bdt.contains("오전") ){
			nightf = false;
			bdt = bdt.replace("오전 ", "");
			// The twelve o'clock hour of the morning is just after midnight: "오전 12:30:00" is 00:30.
			bdt = bdt.replace(" 12:", " 00:");
		}else if( bdt.contains("오후") ){
			nightf = true;
			bdt = bdt.replace("오후 ", "");
			// In the afternoon, hour 12 is also mapped to 00 because 12 hours are added after
			// parsing. For example, "오후 12:15:00" parses as 00:15 and ends as 12:15, and "오후
			// 03:00:00" ends as 15:00.
			bdt = bdt.replace(" 12:", " 00:");
		}
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date to = format.parse(bdt);
			if(nightf)to.setHours(to.getHours()+12);
			long wtime = to.getTime();
			
			// Elapsed whole seconds. For example, 90061 seconds splits into 0 years, 1 day, 1
			// hour, 1 minute and 1 second, so the label is the day count 1 with its suffix.
			long gabtime = ( System.currentTimeMillis() - wtime ) / 1000;
			
			// A year is fixed at 365 days, and each smaller unit is the remainder left after the
			// larger ones.
			int gyear = (int)( gabtime / (24*60*60*365) );
            int gdate = (int)( gabtime % (24*60*60*365) / (24*60*60) );
            int ghour = (int)( gabtime % (24*60*60*365) % (24*60*60) / (60*60) );
            int gmin = (int)( gabtime % (24*60*60*365) % (24*60*60) % (60*60) ) / 60;
            int gsec = (int)( gabtime % (24*60*60*365) % (24*60*60) % (60*60) ) % 60;
            // An elapsed time of a year or more, or of more than 30 days, shows only the date part
            // before the first space. Otherwise the label uses the largest nonzero unit among
            // days, hours, minutes and seconds.
            if( gyear>0 ){
    			timeString = bdt.split(" ")[0];
    		}else{
    			if( gdate>0 ){
    				if( gdate> 30 ){
    					timeString = bdt.split(" ")[0];
    				}else{
    					timeString = gdate+"일전";
    				}
    			}else{
    				if( ghour> 0 ){
    					timeString = ghour+"시간전";
    				}else{
    					if( gmin> 0 ){
    						timeString = gmin+"분전";
    					}else{
    						timeString = gsec+"초전";
    					}
    				}
    			}
    		} 
			// Only set when parsing succeeds. On ParseException the stack trace is printed and the
			// view keeps its earlier text.
			holder.texttime.setText(timeString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		holder.texttime.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
		
		
		// On the user's own post the click listener is cleared, so a view recycled from another
		// user's row does not keep that row's handler.
		if( hm.get("buseridx").toString().equals(useridx) ){
			holder.chat_btn.setVisibility(View.GONE);
			holder.delete_btn.setVisibility(View.VISIBLE);
			
			holder.chat_btn.setOnClickListener(null);
		}else{
			holder.chat_btn.setVisibility(View.VISIBLE);
			holder.delete_btn.setVisibility(View.GONE);
			// A new listener is set on every bind and captures this row's map hm, so a click acts
			// on the row last bound to this view.
			holder.chat_btn.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					// An empty stored "mainid" is treated as not signed up.
					if( sharedPref.getString("mainid", "").equals("") ){
						Intent intents = new Intent( context, Motion_Signup.class );
						context.startActivity(intents); 	
					}else{
						// If the stored sex equals the poster's, only a toast is shown and no chat
						// opens.
						if( sharedPref.getString("sex", "").equals( hm.get("sex").toString() ) )
							Toast.makeText(context, "이성끼리 대화가 가능합니다.", Toast.LENGTH_SHORT).show();
						else{
							Intent intent = new Intent(context, Motion_ChatScreen.class);
							intent.putExtra("userid", hm.get("buseridx").toString());
							// idgroup and namegroup list the poster first and the current user
							// second, separated by a comma. For example, poster idx 7 and own idx
							// 3 give "7,3".
							intent.putExtra("idgroup", hm.get("buseridx").toString()+","+sharedPref.getString("idx", ""));
							intent.putExtra("namegroup", hm.get("busername").toString()+","+sharedPref.getString("username", ""));
							// CLEAR_TOP closes any activities above an existing chat screen in the
							// task before it is shown.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(intent);
						}	
					} 
				}
			});
		}
		
		
		return convertView;
	}

	private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.text = (TextView) v.findViewById(R.id.text);
        holder.textAge = (TextView) v.findViewById(R.id.textAge);
        holder.textarticle = (TextView) v.findViewById(R.id.textarticle);
        holder.texttime = (TextView) v.findViewById(R.id.texttime);
        holder.chat_btn = (ImageView) v.findViewById(R.id.chat_btn);
        holder.delete_btn = (ImageView) v.findViewById(R.id.delete_btn);
        return holder;
    }
	
	private static class ViewHolder {
		public ImageView chat_btn;
		public ImageView delete_btn;
		public TextView text;
		public TextView textAge;
		public TextView textarticle;
		public TextView texttime;
	}
}
