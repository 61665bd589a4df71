/*
 * Shows a paginated grid of photo board rows, adding rows fifteen at a time as the user scrolls to
 * the bottom. The constructor hands in the first server page, which becomes al. addItem1 copies
 * the next batch from al into subal, the adapter's list, after a one-second delay. Once every
 * loaded row is shown and the count is a whole number of batches, addItem1 fetches the next server
 * page in the background and appends it to al. A pull to refresh, or a 1001 result from a screen
 * started with request code 1000, refetches page 1 and rebuilds the adapter. A notice text is
 * fetched once for each created view.
 */
package telratec.serchatok.muri.subpage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.helper.Helper_PhotoBoardList;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.motion.Motion_PhotoBoardDetail;
import telratec.serchatok.muri.motion.Motion_PhotoBoardWrite;
import telratec.serchatok.muri.motion.Motion_Signup;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;

/**
 * Listeners, background threads and handler posts all share the row lists, counters and views held
 * in these fields. The threads only do the network request and parsing, then hand their results
 * back through handler, so the fields change on the main thread.
 */
@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class Subpage_PhotoBoard extends Fragment {
	

	// INTERNET ACCESS OBJECT
	HttpRequestResponse httpRequest = new HttpRequestResponse();

	
	// XML READ OBJECT
	CustomXmlParser xml = new CustomXmlParser();
	
	// THREAD HANDLER
	Handler handler = new Handler();
	//PhotoBoardListView
	FrameLayout talk_loading, board_none;
	LinearLayout box_notice;
	GridView list_board;
	
	// Gates loading on scroll: the scroll listener calls addItem1 only while this is false. It is
	// set true when a batch is queued and cleared when that batch finishes, or when the page fetch
	// it started finishes. So only one batch or page request is pending at a time.
	boolean mLockListView;
	
	// Replaced by a new adapter over a new subal on every reload, so the grid never merges old and
	// new rows.
	Helper_PhotoBoardList bAdapter;
	
	// al holds every row loaded from the server so far, and subal holds the rows handed to the
	// adapter. Because subal is always the first shownCount rows of al in the same order, a grid
	// position indexes both lists the same way.
	ArrayList<HashMap<Object, Object>> al, subal, photoReturn; 
	
	// Counts rows copied into subal. For example, after two full batches it is 30.
	int shownCount = 0;
	
	// SHARED PREFERENCE OBJECT
	SharedPreferences prefs;
	
	// APPLICATION GLOBAL DATA
	Global_Data cg;

	
	// The list is kept by reference as al, so rows appended by later page fetches go into the
	// caller's list object until a refresh replaces al.
	public Subpage_PhotoBoard(ArrayList<HashMap<Object, Object>> photoReturn) {
		
		this.photoReturn = photoReturn;
		
	}
	
	// Used when the system recreates the fragment (rotation, a restored process): no rows come
	// with it, so the board shows as empty until a pull to refresh.
	public Subpage_PhotoBoard() {
		this(new ArrayList<HashMap<Object, Object>>());
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.new_sub_photoboard, container, false);
		
		// INITIALIZE SHARED PREFERENCE OBJECT
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// Requires the application class to be Global_Data; otherwise this cast throws
		// ClassCastException.
		cg = (Global_Data) getActivity().getApplication();
		
		// VIEW INITIALIZATION
		talk_loading = (FrameLayout) rootView.findViewById(R.id.talk_loading);
		list_board = (GridView) rootView.findViewById(R.id.list_board);
		board_none = (FrameLayout) rootView.findViewById(R.id.board_none);
		
		box_notice = (LinearLayout) rootView.findViewById(R.id.box_notice);
		tv_notice_chat = (TextView) rootView.findViewById(R.id.tv_notice_chat);
		tv_notice_chat.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
		
		title_notice_chat = (TextView) rootView.findViewById(R.id.title_notice_chat);
		title_notice_chat.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
	
			

		
		// Only a non-empty list of initial rows sets up an adapter. The first batch of up to
		// fifteen rows appears after addItem1's one-second delay.
		if(photoReturn.size() > 0){
         	
         	 al = photoReturn;
   			
   			subal= new ArrayList<HashMap<Object,Object>>();
   			
   			shownCount = 0;
   			
   			bAdapter = new Helper_PhotoBoardList(getActivity(), subal);
   			
   			list_board.setAdapter(bAdapter);
   			
   			if(al.size() == 0){
               		 board_none.setVisibility(View.VISIBLE);
               	 }else{
               		 board_none.setVisibility(View.GONE);
               		 addItem1();
               	 } 		
         }else{
        	 
        	 // No adapter is set here and al stays null until a refresh delivers rows. The scroll
        	 // listener is kept from reading al by the lock and by its totalItemCount check.
        	 board_none.setVisibility(View.VISIBLE);
        	 
        }
 
               
		
	
		
		// For a start with rows, addItem1 has already set the lock and its delayed batch will
		// clear it. For an empty start no batch runs, so loading on scroll stays off until a
		// reload brings rows.
		mLockListView = true;
		swipeRefreshLayout1 = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout1);
        swipeRefreshLayout1.setColorSchemeResources(
                android.R.color.white,
                android.R.color.white,
                android.R.color.white,
                android.R.color.white);
			
        swipeRefreshLayout1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	
              
              	 
              	 // The request runs off the main thread. Every view change it causes goes through
              	 // handler.post.
              	 Thread mlistThread = new Thread(new Runnable(){
            			
            			@Override
            			public void run() {
            				

								 
								 // A fresh boardindata value is stored before page 1 is requested.
								 // The page requests in addItem1 read the same stored value, so
								 // all pages of one listing are requested with it. commit writes
								 // synchronously, which is acceptable here because this code runs
								 // on a background thread.
								 SharedPreferences.Editor editprefs = prefs.edit();
								 editprefs.putString("boardindata", Global_Data.getNowIndata());
								 editprefs.commit();
								
								 
	    						 // Always requests server page 1; later pages come from addItem1
	    						 // through page1.
	    						 String photoReturn = httpRequest.getBoardListPage(prefs.getString("idx",""), "1", prefs.getString("boardindata", ""));
										
										
										// A null reply and the reply "0" are both treated as a
										// failed fetch.
										if(photoReturn != null && !photoReturn.equals("0")){
                                    	
                                    	 // Parsing happens on the background thread; only the
                                    	 // finished list is passed to the main thread.
                                    	 final ArrayList<HashMap<Object, Object>> newAl = xml.getBoardXml(photoReturn);
                                    	 
                                    	 handler.post(new Runnable(){
                             	        	
                 								@Override
                 								public void run() {
                 									// al and page1 change here on the main thread, together with the grid, so a
                 									// tap or a page fetch never meets rows the grid does not show. A refresh
                 									// restarts paging from the first server page.
                 									al = newAl;
                 									page1 = 1;
                                                
	                                     
		                                     
		                                         // A fresh adapter over a new empty subal resets the
		                                         // grid and shownCount together. The old rows are
		                                         // dropped rather than merged.
		                                         if(al.size() == 0){
		                                        	 
		                                        	 board_none.setVisibility(View.VISIBLE);

				                             			subal = new ArrayList<HashMap<Object,Object>>();
				                             			
				                             			shownCount = 0;
				                             			
				                             			 bAdapter = new Helper_PhotoBoardList(getActivity(), subal);
				                             			
				                             			 
				                             			
				                             			list_board.setAdapter(bAdapter);
				                             			
				                             			bAdapter.notifyDataSetChanged();
													 
		                                         }else{
		                                        	 
		                                        	 subal = new ArrayList<HashMap<Object,Object>>();
		                             			
				                             			shownCount = 0;
				                             			
				                             			 bAdapter = new Helper_PhotoBoardList(getActivity(), subal);
				                             			
				                             			 
				                             			
				                             			list_board.setAdapter(bAdapter);
		                                        	 
		                                        	  addItem1();
		                                        	  
		                                        	 board_none.setVisibility(View.GONE);
													 
													 bAdapter.notifyDataSetChanged();
		                                         }
		                                         
		                                         swipeRefreshLayout1.setRefreshing(false);
                 								}
                 								
                             	        });
                                    	 
                                                  	          
                                    } else{
                                    	
                                    	// On a failed refresh the current rows and adapter stay as
                                    	// they are; only board_none is shown and the spinner
                                    	// stopped.
                                    	handler.post(new Runnable(){
                              	        	
                  								@Override
                  								public void run() {
                  									
		                                         	board_none.setVisibility(View.VISIBLE);
		                                         	
		                                         	swipeRefreshLayout1.setRefreshing(false);
		                                         }
                  								
                              	        });
                                    }
								
         
							}
        			});
					 
        			 // As daemon threads, these requests do not keep the process's JVM alive once
        			 // other threads end.
        			 mlistThread.setDaemon(true);
        			 mlistThread.start();
						
		    	
				     
				      

             
            }
        });

		
     	 // Fetches the notice in parallel with the grid setup, once for each onCreateView call.
     	 Thread mentThread = new Thread(new Runnable(){
 			
      		 
 			@Override
 			public void run() {
 				
 				final String crmResult = httpRequest.getBoardMent(prefs.getString("idx", ""));
 				

          	        // THREAD HANDLER     
          	        handler.post(new Runnable(){
          	        	
          	        	 @Override
          	             public void run() {
          	        		 
          	        	 
          	        		// A null reply or "0" hides the notice box, so an earlier notice does
          	        		// not stay visible.
          	        		if(crmResult != null && !crmResult.equals("0")){
          	        			
          	        			
				   				
				              		// Line breaks arrive as <br> markup and are turned into
				              		// newlines so the TextView shows them as separate lines.
				              		String editment = xml.getBoardMent(crmResult).replaceAll("<br>", "\n");
				                       
				                       
				                      	 
				                      	box_notice.setVisibility(View.VISIBLE);
					                     tv_notice_chat.setText(editment);
					                
					                
          	        		}else{
          	        			box_notice.setVisibility(View.GONE);
          	        		}
 			   				

          	          }
          	        
          	        });
 				
 			}
 		});
 		
 		 
 		mentThread.setDaemon(true);
 		mentThread.start();
         	
         	 
         
		
		
		
		list_board.setOnItemClickListener(new GridView.OnItemClickListener() {
           
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
            	
            	 // An empty mainid is treated as not signed in. Request code 0 has no case in
            	 // onActivityResult, so returning from sign-up reloads nothing.
            	 if(prefs.getString("mainid", "").equals("")){
          			
           		   Intent intents = new Intent(getActivity(), Motion_Signup.class);
           		   startActivityForResult(intents, 0);

                   }else{
            		
            		 Intent intent = new Intent(getActivity(), Motion_PhotoBoardDetail.class);
	            	 
	            	 // Each of the six keys read below must be present in the row, since toString
	            	 // on a missing value throws NullPointerException.
	            	 HashMap<Object, Object> bhm = al.get(position);
	            	 
	            	 intent.putExtra("buseridx", bhm.get("buseridx").toString());
	            	 intent.putExtra("boardidx", bhm.get("boardidx").toString());
	                 intent.putExtra("btitle", bhm.get("btitle").toString());
	                 intent.putExtra("bcontent", bhm.get("bcontent").toString());
	                 intent.putExtra("bfile1", bhm.get("bfile1").toString());
	                 intent.putExtra("bfile2", bhm.get("bfile2").toString());
	                 
	                 // Request code 1000 is shared with the write screen; a 1001 result from
	                 // either one reloads the board in onActivityResult.
	                 startActivityForResult(intent, 1000);
            	 }
            	 
            }
        });
		
		
		
		
		
	
				
					
					// add OnScrollListener
					list_board.setOnScrollListener(new GridView.OnScrollListener() {
               	  
               	  @Override
               	  public void onScrollStateChanged(AbsListView view, int scrollState){
               		  
               	  }
               	  
               	  
               	  @Override
               	  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
               		  
               		// True once the last visible cell reaches the end of the grid. For example,
               		// with first visible 12, 6 visible and 18 total, 12 >= 18-6 holds, so the next
               		// batch is requested.
               		if(!mLockListView && firstVisibleItem >= totalItemCount-visibleItemCount && totalItemCount != 0){
               			
               			// Equal counts mean every loaded row is already shown and a page fetch is
               			// pending or the server had no more, so there is nothing to copy.
               			if(shownCount != al.size()){
               			
               			addItem1();
               			
               			}
               		}
               		
               		
               		  
               	  }
					});

		
		
		LinearLayout board_write = (LinearLayout) rootView.findViewById(R.id.board_write);
            board_write.setOnClickListener(new View.OnClickListener() {
      		

                  public void onClick(View v) {

          		   // Writing needs the same sign-in check as opening a row; without a mainid the
          		   // sign-up screen opens instead.
          		   if(prefs.getString("mainid", "").equals("")){
          			
          		   Intent intents = new Intent(getActivity(), Motion_Signup.class);
          		   startActivityForResult(intents, 0);

                  }else{
          		
      			if(prefs.getString("sex", "").equals("F")){
      				
      			        	 Intent intent = new Intent(getActivity(), Motion_PhotoBoardWrite.class);
      		              	 startActivityForResult(intent, 1000);
      		              	 
   		               }else{
   		            	   
   		            	 Intent intent = new Intent(getActivity(), Motion_PhotoBoardWrite.class);
     		              	 startActivityForResult(intent, 1000);
   		            	   
   		               }
                  
                
              }     
                  }
          	});



		
		
		return rootView;
		
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
	      super.onActivityResult(requestCode, resultCode, data);

	      // Only request code 1000 is handled; every other code, including sign-up's 0, falls
	      // through with no effect.
	      switch (requestCode) {

	          case 1000:
	        	  
	        	  
	              // Reloads page 1 the same way as a pull to refresh. The one difference is that a
	              // failed fetch here also empties the grid.
	              if(resultCode == 1001){
	            	  
	            	  
	            	 Thread mlistThread = new Thread(new Runnable(){
	           			
	           			@Override
	           			public void run() {
	           				

	   							 
								 SharedPreferences.Editor editprefs = prefs.edit();
								 // Stores a new boardindata value before the request, as the
								 // refresh does, so later page fetches use this reload's value.
								 editprefs.putString("boardindata", Global_Data.getNowIndata());
								 editprefs.commit();
	   							 
	   							 
	   							 String photoReturn = httpRequest.getBoardListPage(prefs.getString("idx",""), "1", prefs.getString("boardindata", ""));
	   							
	   							
	   							// A null reply and the reply "0" both count as failure and go to
	   							// the branch that clears the grid.
	   							if(photoReturn != null && !photoReturn.equals("0")){
                                   	
                                   	 final ArrayList<HashMap<Object, Object>> newAl = xml.getBoardXml(photoReturn);
                                   	 
                                   	 handler.post(new Runnable(){
                            	        	
                				@Override
                				public void run() {
                					// al and page1 change here on the main thread, together with the grid, so a
                					// tap or a page fetch never meets rows the grid does not show. A refresh
                					// restarts paging from the first server page.
                					al = newAl;
                					page1 = 1;
                                               
                                    
	                                    
	                                        	// The adapter is rebuilt before the size check, so
	                                        	// both branches start from an empty grid with
	                                        	// shownCount at 0.
	                                        	subal = new ArrayList<HashMap<Object,Object>>();
	                            			
	                            			shownCount = 0;
	                            			
	                            			 bAdapter = new Helper_PhotoBoardList(getActivity(), subal);
	                            			
	                            			list_board.setAdapter(bAdapter);
	                                         
	                                        if(al.size() == 0){
	                                       	 board_none.setVisibility(View.VISIBLE);
	                                       	 
	                                       	 bAdapter.notifyDataSetChanged();
	                                       	 
	                                        }else{
	                                       	 board_none.setVisibility(View.GONE);

												addItem1();
	                                        }
	                                        
	                                        // Also stops the refresh spinner in case a swipe
	                                        // refresh was running at the same time.
	                                        swipeRefreshLayout1.setRefreshing(false);
                				}
                				
                            	        });
                                   	 
                                                 	          
                                   } else{
                                   	
                                   	handler.post(new Runnable(){
                             	        	
                 								@Override
                 								public void run() {
                                                     			
		                                        
		                                         	// Unlike a failed swipe refresh, this failure
		                                         	// discards the shown rows, but al keeps its old
		                                         	// rows.
		                                         	subal = new ArrayList<HashMap<Object,Object>>();
		                                 			
		                                 			shownCount = 0;
		                                 			
		                                 			 bAdapter = new Helper_PhotoBoardList(getActivity(), subal);
		                                 			
		                                 			list_board.setAdapter(bAdapter);
		                                        
		                                        
		                                         	bAdapter.notifyDataSetChanged();
		                                         	board_none.setVisibility(View.VISIBLE);
		                                         
                 								}
                 								
                             	        });
                                   }
					
		
				}
	           	});
					 
	           	mlistThread.setDaemon(true);
	           	mlistThread.start();
					
	            	  
	              }
	             
	              break;

	     }


	}
	


	// Shows the loading overlay and locks scrolling right away; the copy itself runs on the main
	// thread one second later. It needs al, subal and bAdapter set, with bAdapter built over
	// subal. Each call reveals at most one batch of fifteen and releases the lock, or hands that
	// release to the page fetch it starts.
	public void addItem1(){

        talk_loading.setVisibility(View.VISIBLE);
        
		mLockListView = true;
		Runnable run = new Runnable() {
			
			public void run() {
				
				// tempCount stops at the end of al. For example, with shownCount 15 and 22 rows
				// in al, 7 rows are copied and shownCount becomes 22.
				int tempCount = 0;
				// copy the next 15 loaded items into the displayed list
				for(int i=shownCount; i< shownCount+15 ; i++){

					
						if(i < al.size()){


							subal.add(al.get(i));
							
							tempCount++;

							

						}

					

				}
				

				// Moves only by the rows actually copied, so shownCount never passes al.size().
				shownCount += tempCount;
				
				
				// all loaded items shown on a full page: fetch the next page from the server
                 if(shownCount % 15 == 0 && shownCount == al.size()){
				
				// Incremented on the main thread before the request; the background thread reads
				// the new value when building its request.
				page1 ++;
				
				Log.e("photoReturn", "photoReturn");
				// Remembers which al this fetch belongs to, so its rows can be dropped if a reload
				// replaces al before they arrive.
				final ArrayList<HashMap<Object, Object>> pageOf = al;
           	 
           	 Thread pageThread = new Thread(new Runnable(){

           		 @Override
           		 public void run() {
           			 
           			 // Uses the boardindata value stored by the last refresh or reload, keeping
           			 // every page of one listing on the same value.
           			 String photoReturn = httpRequest.getBoardListPage(prefs.getString("idx",""), page1+"", prefs.getString("boardindata", ""));
           			 
           			 ArrayList<HashMap<Object, Object>> photoAl = xml.getBoardXml(photoReturn);
           			 
           			 handler.post(new Runnable(){
           				
           				@Override
           				public void run() {
           					
           					// Merged here on the main thread, and only into the al the fetch was
           					// started for: a refresh since then has replaced al with its own rows.
           					if(photoAl.size() > 0 && al == pageOf){
           					
           						for(int k=0; k<photoAl.size(); k++){
           							
           							// New rows are added to al only. They reach subal on the next
           							// addItem1 call, which the next scroll to the bottom triggers
           							// because shownCount no longer equals al.size().
           							al.add(photoAl.get(k));
           						}
           					}

                                 // The lock is released only here, after the reply, so scrolling
                                 // cannot start a second request for the same page.
                                 bAdapter.notifyDataSetChanged();
                                  
                                 mLockListView = false;

                                 talk_loading.setVisibility(View.GONE);
                            
           				}
           				
                   	        });
           			
           		 }
           		 
           	 }); 
         	 
           	  pageThread.setDaemon(true);
           	  pageThread.start();  
           	 
               }else{
            	   
            	   // No fetch is needed, so the new rows are shown and scrolling is unlocked at
            	   // once.
            	   bAdapter.notifyDataSetChanged();
                   
       	        // RELEASE DATA LOCK
       	        mLockListView = false;
       	        
       	     talk_loading.setVisibility(View.GONE);
               }

               

			}
		};

		// The fixed one-second delay keeps the loading overlay visible between batches. It also
		// lets repeated onScroll calls during that time find the lock already set.
		handler.postDelayed(run, 1000);
		
	}
	

	
	
	
    
    

    
 
		SwipeRefreshLayout swipeRefreshLayout1;
		// The last server page requested for the current listing; each reload resets it to 1 and
		// each page fetch increases it by one.
		int page1 = 1;
		int page2 = 1;
		TextView tv_notice_chat;
	    TextView title_notice_chat;
	


}
