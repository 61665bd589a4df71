/*
 * Shows the signed-in user's chat rooms in a list and keeps it in step with the server. A load
 * runs on view creation, on a swipe to refresh, on a call to refreshList and on a refresh
 * broadcast. Each load calls getChatRoom with the stored idx and mainpwd on a daemon thread, then
 * posts the reply to handler. On the main thread it either empties al and shows the "none" frame,
 * or parses the XML reply into al, builds a new Helper_ChatList over it and binds fresh tap and
 * long-press listeners. A tap opens Motion_ChatScreen for the room, and a long press offers to
 * leave it through createDialog. The fields al and cladapter are shared by all these paths, and
 * each load replaces them.
 */
package telratec.serchatok.muri.subpage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.helper.Helper_ChatList;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.motion.Motion_ChatScreen;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;
import telratec.serchatok.muri.outsidetool.LocalStorageHandler;

/**
 * The fragment registers its receiver in onCreateView and unregisters it in onDestroy, so the two
 * broadcast actions only reach it between those calls.
 */
@SuppressLint("NewApi")
public class Subpage_ChatList extends Fragment {

	/**
	 * Called from worker threads for both getChatRoom and deleteChat, and several such threads can
	 * be in flight at once, for example a swipe refresh and a broadcast refresh.
	 */
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	CustomXmlParser xml = new CustomXmlParser();
	/**
	 * Created with no arguments, so it posts to the looper of the thread that builds the fragment;
	 * every reply is applied through it so that views and al are only touched on that thread.
	 */
	Handler handler = new Handler();	
	Helper_ChatList cladapter;
	/**
	 * Rows of the current list. The tap and leave paths read the keys useridx, otheridx, rnum,
	 * username and othername from each map. Listeners read this field at click time, so a position
	 * is looked up in the list of the latest load.
	 */
	ArrayList<HashMap<Object, Object>> al;
	ListView chat_list;
	ProgressDialog proDial;
	FrameLayout chatlist_none;
	SwipeRefreshLayout swipeRefreshLayout;
	SharedPreferences prefs;
	Global_Data cg;
	LocalStorageHandler localstoragehandler;
	/**
	 * Holds the dialog most recently built by createDialog; its cancel button dismisses through
	 * this field.
	 */
	private AlertDialog mDialog = null;
	ChatListBroadCastReceiver clbcr = new ChatListBroadCastReceiver();
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Built in onCreateView.
     */
    private DisplayImageOptions options;
    
    /**
     * Returns the root view before the first reply arrives, and until then chat_list has no
     * adapter set.
     */
    @SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.new_sub_chatlist, container, false);
        
		// Supplies idx, mainpwd and username, which are read again on every request rather than
		// cached.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The application object, used as the context for the leave-room toasts.
		cg = (Global_Data) getActivity().getApplication();
        chat_list = (ListView) rootView.findViewById(R.id.chat_list);
        localstoragehandler = new LocalStorageHandler(getActivity());
    	chatlist_none = (FrameLayout) rootView.findViewById(R.id.chatlist_none);
    	swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

    	// All four colours of the refresh spinner are white.
    	swipeRefreshLayout.setColorSchemeResources(android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white);

    	swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Runs the same load as the initial one, with two differences: an empty reply also
				// installs a new empty adapter, so old rows disappear, and the spinner is stopped
				// in both branches.
				Thread chatListThread = new Thread(
						new Runnable() {
							@Override
							public void run() {
								// The network call runs off the main thread. Its reply is kept in
								// this thread's own result, so the reply of another request in flight
								// cannot replace it, and read back on the main thread through handler.
								final String result = httpRequest.getChatRoom(prefs.getString("idx", ""), prefs.getString("mainpwd",""));
								
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										// A reply of "0" means the user has no rooms; the adapter
										// is rebuilt over the new empty al, so the rows of the
										// previous load go away.
										if(result.equals("0")){
											al = new ArrayList<HashMap<Object, Object>>();
											
											cladapter = new Helper_ChatList(getActivity(), prefs.getString("idx", ""), prefs.getString("username", ""), al);
											chat_list.setAdapter(cladapter);
											chatlist_none.setVisibility(View.VISIBLE);
											
										}else{
											// Both the rows and their adapter are replaced, so
											// positions in later taps match what is drawn.
											al = xml.getChatRoomXml(result);
											cladapter = new Helper_ChatList(getActivity(), prefs.getString("idx", ""), prefs.getString("username", ""), al);
											chat_list.setAdapter(cladapter);
											chatlist_none.setVisibility(View.GONE);
											
											chat_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

												@Override
												public void onItemClick(AdapterView<?> parent, View view,
														int position, long id) {
													HashMap<Object, Object> hm = al.get(position);
													
													// A row missing either party's id cannot open a
													// chat, so it shows a short toast and starts
													// nothing.
													if(hm.get("useridx").toString().equals("")){
														Toast.makeText(getActivity(), "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
													}else if(hm.get("otheridx").toString().equals("")){
														Toast.makeText(getActivity(), "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
													}else{
														Intent intent = new Intent(getActivity(), Motion_ChatScreen.class);
														
														// The chat partner is whichever id is not the user's
														// own. Example: useridx "7", otheridx "12" and own
														// idx "7" give userid "12"; with own idx "12" the
														// result is "7".
														if(hm.get("useridx").toString().equals(prefs.getString("idx", ""))){
															intent.putExtra("userid", hm.get("otheridx").toString());
														}else{
															intent.putExtra("userid", hm.get("useridx").toString());
														}
														
														intent.putExtra("rnum", hm.get("rnum").toString());
														// idgroup and namegroup keep the row's order rather
														// than putting the user first, e.g. "7,12" and
														// "username,othername".
														intent.putExtra("idgroup", hm.get("useridx").toString()+","+hm.get("otheridx").toString());
														intent.putExtra("namegroup", hm.get("username").toString()+","+hm.get("othername").toString());
														
														// The result comes back to onActivityResult, which
														// only hands it to super, so nothing reloads here
														// when the chat screen closes.
														startActivityForResult(intent,1101);
													}
													
												}
												
											});
											
											chat_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

												@Override
												public boolean onItemLongClick(
														AdapterView<?> parent, View view,
														int position, long id) {
													
													mDialog = createDialog(al.get(position),position);

													mDialog.show();
													
													// Returning true consumes the long press, so the tap
													// listener does not also fire.
													return true;
												}
												
											});
											
										}
										
										// Stops the spinner whichever branch ran, including an
										// empty reply.
										swipeRefreshLayout.setRefreshing(false);
									}
								});
								
								
							}
						}
				);
				// As a daemon thread it does not keep the VM alive if the process is exiting while
				// the request waits.
				chatListThread.setDaemon(true);
				chatListThread.start();							
			}
		});    	
    	
       	// Gives al and cladapter non-null values before the first reply, since an update broadcast
       	// calls cladapter.notifyDataSetChanged; cladapter is not yet set on chat_list.
       	al = new ArrayList<HashMap<Object, Object>>();
       	
    	cladapter = new Helper_ChatList(getActivity(),prefs.getString("idx", ""), prefs.getString("username",""), al);
    	Thread chatListThread = new Thread(
				new Runnable() {
					@Override
					public void run() {
						final String result = httpRequest.getChatRoom(prefs.getString("idx", ""), prefs.getString("mainpwd",""));
						
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								// Unlike the other loads, an empty reply here only replaces al and
								// shows the none frame; chat_list still has no adapter.
								if(result.equals("0")){
									
									al = new ArrayList<HashMap<Object, Object>>();
									
									chatlist_none.setVisibility(View.VISIBLE);
									
								}else{
									al = xml.getChatRoomXml(result);
									cladapter = new Helper_ChatList(getActivity(),prefs.getString("idx", ""), prefs.getString("username", ""), al);
									chat_list.setAdapter(cladapter);
									chatlist_none.setVisibility(View.GONE);
									
									chat_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

										@Override
										public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {
											HashMap<Object, Object> hm = al.get(position);
											if(hm.get("useridx").toString().equals("")){
												Toast.makeText(getActivity(), "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
											}else if(hm.get("otheridx").toString().equals("")){
												Toast.makeText(getActivity(), "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
											}else{
												Intent intent = new Intent(getActivity(), Motion_ChatScreen.class);
												if(hm.get("useridx").toString().equals(prefs.getString("idx", ""))){
													intent.putExtra("userid", hm.get("otheridx").toString());
												}else{
													intent.putExtra("userid", hm.get("useridx").toString());
												}
												
												intent.putExtra("rnum", hm.get("rnum").toString());
												intent.putExtra("idgroup", hm.get("useridx").toString()+","+hm.get("otheridx").toString());
												intent.putExtra("namegroup", hm.get("username").toString()+","+hm.get("othername").toString());

												startActivityForResult(intent,1101);
											}
										}
									});
									chat_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

										@Override
										public boolean onItemLongClick(
												AdapterView<?> parent, View view,
												int position, long id) {
											
											mDialog = createDialog(al.get(position),position);
											mDialog.show();
											
											return true;
										}
										
									});

								}
							}
						});
					}
				}
		);
		// Same daemon setting as the swipe load.
		chatListThread.setDaemon(true);
		chatListThread.start();
		
       	// Both actions go to the same receiver, which tells them apart by the package-prefixed
       	// action name.
       	getActivity().registerReceiver(clbcr, new IntentFilter(getActivity().getPackageName()+".chatlist.refresh"));
       	getActivity().registerReceiver(clbcr, new IntentFilter(getActivity().getPackageName()+".chatlist.update"));
       	
        // Clearing the shared set makes every image fade in again on its first display after the
        // view is rebuilt.
        AnimateFirstDisplayListener.displayedImages.clear();
        
        // Shows a placeholder while loading and a fallback image for an empty URI or a failed
        // load. It caches in memory and on disk, follows EXIF orientation and draws without
        // animation.
        options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_load_wait)
		.showImageForEmptyUri(R.drawable.bg_payment)
		.showImageOnFail(R.drawable.bg_payment)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();
        
        return rootView;
    }
	
	/**
	 * Only passes the result to super; request 1101 from the tap paths gets no handling of its
	 * own.
	 */
	public void onActivityResult(int requestCode,int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void onDestroy(){
		super.onDestroy();
		// Uses getActivity, so it relies on the fragment still being attached when destroyed.
		getActivity().unregisterReceiver(clbcr);
	}
	
	/**
	 * Builds a confirmation dialog for leaving the room of hm. Only its buttons can dismiss it.
	 * After the server replies, the row of hm is removed from whichever list is shown then.
	 */
	private AlertDialog createDialog(final HashMap<Object, Object> hm,final int position) {
		
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle("알림");
		ab.setMessage("대화방을 나가시겠습니까.");
		
		ab.setCancelable(false);

		ab.setPositiveButton("확인", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
				Thread deleteThread = new Thread(
						new Runnable() {
							@Override
							public void run() {
								// Sends the user's own idx, the room number and the row's pair in
								// the same "useridx,otheridx" order used by the tap intent.
								final String result = httpRequest.deleteChat(prefs.getString("idx", ""),hm.get("rnum").toString(),hm.get("useridx").toString()+","+hm.get("otheridx").toString());
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										// Only the exact reply "1" counts as success; any other
										// reply shows the failure toast and leaves the row in
										// place.
										if(result.equals("1")){

											// The local copy of the room is deleted before the row
											// leaves the list.
											localstoragehandler.deleteChatroom(hm.get("rnum").toString());
											// The application's context: the screen may be gone by now.
											Toast.makeText(cg, "나가기가 완료되었습니다.", Toast.LENGTH_SHORT).show();
											// Removes the room's own row: a reload meanwhile may have
											// moved it or left it out.
											al.remove(hm);
											// cladapter is the adapter built by the latest load,
											// so this redraws the list that al.remove has just
											// changed.
											cladapter.notifyDataSetChanged();
											
										}else{
											// Shown with the application context for the same
											// reason as the success toast.
											Toast.makeText(cg, "나가기가 실패하였습니다.", Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						}
				);
				deleteThread.setDaemon(true);
				deleteThread.start();									


			}
		});
		ab.setNegativeButton("취소", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Dismisses through the field rather than the arg0 passed in, so it acts on
				// whichever dialog mDialog holds at that moment.
				mDialog.dismiss();
			}

		});


		return ab.create();
	}
	/**
	 * Public entry for a reload. It matches the swipe load, except that it never stops the spinner
	 * and, on an empty reply, also calls notifyDataSetInvalidated on the new adapter.
	 */
	public void refreshList(){
		Log.e("refreshlist","refreshlist");
		Thread chatListThread = new Thread(
				new Runnable() {
					@Override
					public void run() {
						final String result = httpRequest.getChatRoom(prefs.getString("idx", ""), prefs.getString("mainpwd",""));
						
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if(result.equals("0")){
									al = new ArrayList<HashMap<Object, Object>>();
									cladapter = new Helper_ChatList(getActivity(), prefs.getString("idx", ""), prefs.getString("username", ""), al);
									chat_list.setAdapter(cladapter);
									// Invalidating and then notifying the freshly set empty
									// adapter makes the list redraw with no rows.
									cladapter.notifyDataSetInvalidated();
									cladapter.notifyDataSetChanged();
									chatlist_none.setVisibility(View.VISIBLE);
									
								}else{
									al = xml.getChatRoomXml(result);
									cladapter = new Helper_ChatList(getActivity(), prefs.getString("idx", ""), prefs.getString("username", ""), al);
									chat_list.setAdapter(cladapter);
									chatlist_none.setVisibility(View.GONE);
									
									chat_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

										@Override
										public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {
											HashMap<Object, Object> hm = al.get(position);
											
											if(hm.get("useridx").toString().equals("")){
												Toast.makeText(getActivity(), "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
											}else if(hm.get("otheridx").toString().equals("")){
												Toast.makeText(getActivity(), "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
											}else{
												Intent intent = new Intent(getActivity(), Motion_ChatScreen.class);
												if(hm.get("useridx").toString().equals(prefs.getString("idx", ""))){
													intent.putExtra("userid", hm.get("otheridx").toString());
												}else{
													intent.putExtra("userid", hm.get("useridx").toString());
												}
												
												intent.putExtra("rnum", hm.get("rnum").toString());
												intent.putExtra("idgroup", hm.get("useridx").toString()+","+hm.get("otheridx").toString());
												intent.putExtra("namegroup", hm.get("username").toString()+","+hm.get("othername").toString());
												
												startActivityForResult(intent,1101);
											}
											
										}
										
									});
									
									chat_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

										@Override
										public boolean onItemLongClick(
												AdapterView<?> parent, View view,
												int position, long id) {
											
											mDialog = createDialog(al.get(position),position);

											mDialog.show();
											
											return true;
										}
										
									});
				

									// Notifies the adapter that was just set, so the list redraws
									// from the new al.
									cladapter.notifyDataSetChanged();
								}
							}
						});
					}
				}
		);
		chatListThread.setDaemon(true);
		chatListThread.start();
	}
	/**
	 * An inner class, so it reads and replaces the fragment's al, cladapter and views directly.
	 * onReceive runs on the main thread, which is where the reply is posted back to.
	 */
	public class ChatListBroadCastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			Log.e("chatlistbroad","chatlistbroad");
			// Builds the expected name from getActivity, so a broadcast arriving after the
			// fragment is detached cannot be matched here.
			if(action.equals(getActivity().getPackageName()+".chatlist.refresh")){
				Thread chatListThread = new Thread(
						new Runnable() {
							@Override
							public void run() {
								final String result = httpRequest.getChatRoom(prefs.getString("idx", ""), prefs.getString("mainpwd",""));
								
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										// The same two branches as the swipe load, with an
										// explicit notify on the new adapter.
										if(result.equals("0")){
											al = new ArrayList<HashMap<Object, Object>>();
											cladapter = new Helper_ChatList(getActivity(), prefs.getString("idx", ""), prefs.getString("username", ""), al);
											chat_list.setAdapter(cladapter);
											cladapter.notifyDataSetChanged();
											chatlist_none.setVisibility(View.VISIBLE);
											
										}else{
											al = xml.getChatRoomXml(result);
											cladapter = new Helper_ChatList(getActivity(), prefs.getString("idx", ""), prefs.getString("username", ""), al);
											chat_list.setAdapter(cladapter);
											chatlist_none.setVisibility(View.GONE);
											
											cladapter.notifyDataSetChanged();
											
											chat_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

												@Override
												public void onItemClick(AdapterView<?> parent, View view,
														int position, long id) {
													HashMap<Object, Object> hm = al.get(position);
													if(hm.get("useridx").toString().equals("")){
														Toast.makeText(getActivity(), "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
													}else if(hm.get("otheridx").toString().equals("")){
														Toast.makeText(getActivity(), "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
													}else{

														Intent intent = new Intent(getActivity(), Motion_ChatScreen.class);
														
														if(hm.get("useridx").toString().equals(prefs.getString("idx", ""))){
															intent.putExtra("userid", hm.get("otheridx").toString());
														}else{
															intent.putExtra("userid", hm.get("useridx").toString());
														}
														
														intent.putExtra("rnum", hm.get("rnum").toString());
														intent.putExtra("idgroup", hm.get("useridx").toString()+","+hm.get("otheridx").toString());
														intent.putExtra("namegroup", hm.get("username").toString()+","+hm.get("othername").toString());

														startActivityForResult(intent,1101);
													}
												}
												
											});
											
											chat_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

												@Override
												public boolean onItemLongClick(
														AdapterView<?> parent, View view,
														int position, long id) {
													
													mDialog = createDialog(al.get(position),position);
													mDialog.show();
													
													return true;
												}
												
											});
										}
										
										// Also stops a spinner that a swipe may have started,
										// since both paths share swipeRefreshLayout.
										swipeRefreshLayout.setRefreshing(false);
									}
								});
							}
						}
				);
				chatListThread.setDaemon(true);
				chatListThread.start();							
			}else if(action.equals(getActivity().getPackageName()+".chatlist.update")){
					Log.e("update","update");
					cladapter.notifyDataSetChanged();
			}
		}
		
	}
	/**
	 * Makes each distinct image URI fade in once per view lifetime and appear at once on every
	 * later display.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every instance. The synchronized wrapper makes each contains
		 * and add call atomic, and the list grows by one entry per new URI until onCreateView
		 * clears it.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap leaves the view as it is and records nothing, so that URI still fades
			// in on a later successful load.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Example: the first completed load of URI "a" is not in the list, so it fades in
				// over 500 ms and "a" is added; the next display of "a" skips the animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
