package telratec.serchatok.muri.subpage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.helper.Helper_TextBoardList;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.inapp.view.View_InappOnce;
import telratec.serchatok.muri.motion.Motion_MemberDetail;
import telratec.serchatok.muri.motion.Motion_Signup;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;

//게시판 탭

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })


public class Subpage_TextBoard extends Fragment {

	HttpRequestResponse httpRequest = new HttpRequestResponse();
    
	CustomXmlParser xml = new CustomXmlParser();
	
	SharedPreferences prefs; //SharedPreferences Data
	Global_Data cg; //Global Data
	
	ListView list_talk; //게시판 ListView
	Helper_TextBoardList tAdapter; //게시판 어댑터
	// Created with the fragment, so posted runnables run on the thread that created the fragment
	// and may touch views. They run only while the fragment is attached: work that comes due after
	// the user left the screen is dropped rather than reaching a null activity.
	Handler handler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			if(getActivity() != null) super.dispatchMessage(msg);
		}
	}; // 핸들러
	
	FrameLayout talkbox_none, talk_loading; //게시판 게시물 없음, 더보기 게시판
	
	// True while addItem2 is loading a window, and checked by the scroll listener.
	boolean mLockListView2; //게시판 스크롤 로딩 체크
	
	ArrayList<HashMap<Object, Object>> al2, subal2; //게시판 게시물, 세부 게시물
	
	Button et_textboard_commit; //게시판 작성
	
	TextView tv_notice_chat, title_notice_chat; //게시판 관리자 멘트, 게시판 관리자 멘트 타이틀
	EditText et_textboard_article; //게시판 작성하기
	
	ArrayList<HashMap<Object, Object>> talkReturn; //게시판 데이터 받아오기
	// Number of posts from al2 already copied into subal2.
	int shownCount2 = 0; //게시판 현재 표시 개수
	// Server page last requested. It starts at 1 and goes up by one before each further fetch.
	int page2 = 1; //게시판 서버 페이지
	SwipeRefreshLayout swipeRefreshLayout2; //Pull to refresh
	LinearLayout box_notice; //게시판 관리자 멘트 박스
	
	
	public Subpage_TextBoard(ArrayList<HashMap<Object, Object>> talk) {
		super();
		talkReturn = talk;
		//게시판 데이터 호출
	}
	
	// The system rebuilds the fragment with this constructor after a rotation or a restore. The
	// board then starts with no posts until it is refreshed.
	public Subpage_TextBoard() {
		this(new ArrayList<HashMap<Object, Object>>());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.new_sub_textboard, container, false); //게시판 Xml 빌드
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()); //SharedPreferences Data
		cg = (Global_Data)getActivity().getApplication(); //Global Data
		
		talk_loading = (FrameLayout) rootView.findViewById(R.id.talk_loading); //게시판 더보기 로딩
		list_talk = (ListView) rootView.findViewById(R.id.list_talk); //게시판 ListView
		
		talkbox_none = (FrameLayout) rootView.findViewById(R.id.talkbox_none); //게시판 게시물 없음
		
		box_notice = (LinearLayout) rootView.findViewById(R.id.box_notice); //게시판 공지글 영역
		
		tv_notice_chat = (TextView) rootView.findViewById(R.id.tv_notice_chat); //게시판 공지글
		tv_notice_chat.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		
		title_notice_chat = (TextView) rootView.findViewById(R.id.title_notice_chat); //게시판 공지글 TextView
		title_notice_chat.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		
		et_textboard_article = (EditText) rootView.findViewById(R.id.et_textboard_article); //게시판 글쓰기 글 등록
		et_textboard_article.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		et_textboard_commit = (Button) rootView.findViewById(R.id.et_textboard_commit); //게시판 작성
		
		
		
		et_textboard_article.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the EditText's own long-press
				// handling does not run.
				return true;
			}
			
		});
		
		et_textboard_commit.setOnClickListener(new View.OnClickListener() { 

			@Override
			public void onClick(View v) {
				//글작성
				
				
				
				if(et_textboard_article.getText().toString().length() <= 0){
					Toast.makeText(getActivity(), "내용을 입력해 주세요.", Toast.LENGTH_SHORT).show();
				}else if (et_textboard_article.getText().toString().length() > 200){
					Toast.makeText(getActivity(), "200자를 초과했습니다.", Toast.LENGTH_SHORT).show();
				}else { //게시글 수정모드는 없음
					
					//버튼 중복 클릭 방지
					et_textboard_commit.setEnabled(false);
					
					Thread tt = new Thread(new Runnable() {
						public void run(){
							
							String returnTxt2 = httpRequest.checkWord(prefs.getString("idx", ""), et_textboard_article.getText().toString());
							
							// Any checkWord result other than the listed codes, or no reply at all,
							// shows no message, and nothing is inserted.
							if("1".equals(returnTxt2)) //비속어 필터
							{
								handler.post(new Runnable() {
					                public void run() {
					                	Toast.makeText(getActivity(), "금칙어가 포함되어 있습니다.",Toast.LENGTH_SHORT).show();
					                }

					        	});
							}
							else if("E".equals(returnTxt2))
							{
								handler.post(new Runnable() {
					                public void run() {
					                	Toast.makeText(getActivity(), "영어는 사용할 수 없습니다.",Toast.LENGTH_SHORT).show();
					                }

					        	});
							}
							else if("N".equals(returnTxt2))
							{
								handler.post(new Runnable() {
					                public void run() {
					                	Toast.makeText(getActivity(), "숫자는 사용할 수 없습니다.",Toast.LENGTH_SHORT).show();
					                }

					        	});
							}
							else if("C".equals(returnTxt2))
							{
								handler.post(new Runnable() {
					                public void run() {
					                	Toast.makeText(getActivity(), "특수기호는 사용할 수 없습니다.",Toast.LENGTH_SHORT).show();
					                }

					        	});
							}
							else if("Z".equals(returnTxt2))
							{
								handler.post(new Runnable() {
					                public void run() {
					                	Toast.makeText(getActivity(), "제제 받은 닉네임입니다. 다른 닉네임을 사용해 주세요.",Toast.LENGTH_SHORT).show();
					                }

					        	});
							}
							else if("U".equals(returnTxt2))
							{
								handler.post(new Runnable() {
					                public void run() {
					                	Toast.makeText(getActivity(), "입력한 글자 개수로는 사용불가능 합니다.",Toast.LENGTH_SHORT).show();
					                }

					        	});
							}else if("0".equals(returnTxt2)){
								
								//게시물 작성
								String getContent = "";
								
								// Insert only runs after checkWord returns "0".
								String insertReturn = httpRequest.insertBoard1(prefs.getString("idx", ""), et_textboard_article.getText().toString(), getContent, 0);
								
								// "1" means the post was stored. The list is reloaded from page 1
								// and the input is cleared.
								if(insertReturn != null && insertReturn.equals("1")){
									
									handler.post(new Runnable() {
						                public void run() {
						                	Toast.makeText(getActivity(), "작성이 완료 되었습니다.", Toast.LENGTH_SHORT).show();
						                	
						                	refreshList();
						                	
						                	et_textboard_article.setText("");
						                }
						        	});
									
								}else if ("OVER".equals(insertReturn)){
									
									handler.post(new Runnable() {
						                public void run() {
						                	Intent intent = new Intent(getActivity(), View_InappOnce.class);
								    		startActivity(intent);
						                }

						        	});
									
								}else {
									handler.post(new Runnable() {
						                public void run() {
						                	Toast.makeText(getActivity(), "글등록에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
						                }
						        	});
								}
							}
							
							//버튼 중복 클릭 제한 해제
							handler.post(new Runnable() {
				                public void run() {
				                	et_textboard_commit.setEnabled(true);
				                }

				        	});
						}
					});
					tt.setDaemon(true);
					tt.start();
				}
			}
			
		});
		
		// talkReturn must not be null. The posts passed in become al2 directly, and the first
		// window is shown through addItem2.
		if(talkReturn.size() > 0){
			//게시판 리스트 셋팅
			al2 = talkReturn;
			subal2 = new ArrayList<HashMap<Object,Object>>();
			shownCount2 = 0;
			tAdapter = new Helper_TextBoardList(getActivity(), subal2, prefs.getString("idx", ""));
			
			list_talk.setAdapter(tAdapter);
			
			if(al2.size() == 0){
				//게시판 게시물 없음 적용
				talkbox_none.setVisibility(View.VISIBLE);
			}else {
				//게시판 게시물 없음 해제
				talkbox_none.setVisibility(View.GONE);
				addItem2();
			}
		}else {
			//게시판 게시물 없음 적용
			talkbox_none.setVisibility(View.VISIBLE);
		}
		
		swipeRefreshLayout2 = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout2);
        // All four progress colors are white.
        swipeRefreshLayout2.setColorSchemeResources(android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white);
        
        swipeRefreshLayout2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

				Thread mlistThread = new Thread(new Runnable() {
					public void run() {
						
						// A refresh always restarts from server page 1. Later page fetches in
						// addItem2 read the board1indata value saved here, so every page of one
						// listing is requested with the same value. al2 and page2 change on the
						// UI thread only.
		    			
		    			SharedPreferences.Editor editor = prefs.edit();
		    			editor.putString("board1indata", Global_Data.getNowIndata());
		    			editor.commit();
						
						String returnTxt = httpRequest.getBoardList1Page(prefs.getString("idx", ""), "1", prefs.getString("board1indata", ""));
						
						if(returnTxt != null && !returnTxt.equals("0")){
					
							final ArrayList<HashMap<Object, Object>> refreshed = xml.getBoardXml(returnTxt);
							
							handler.post(new Runnable() {
				                public void run() {
				                	
				                	al2 = refreshed;
				                	page2 = 1;
				                	if(al2.size() == 0){
				                		//게시판 게시물 없음 적용
				    					talkbox_none.setVisibility(View.VISIBLE);
				    					
				    					// A new adapter over an empty subal2 is set each time,
				    					// with shownCount2 back to 0, so addItem2 refills from
				    					// the first post.
				    					subal2 = new ArrayList<HashMap<Object,Object>>();
				    					shownCount2 = 0;
				    					tAdapter = new Helper_TextBoardList(getActivity(), subal2, prefs.getString("idx", ""));
				    					
				    					list_talk.setAdapter(tAdapter);
				    					tAdapter.notifyDataSetChanged(); //리스트 데이터 새로고침
				                		
				                	}else {
				                		subal2 = new ArrayList<HashMap<Object,Object>>();
				    					shownCount2 = 0;
				    					tAdapter = new Helper_TextBoardList(getActivity(), subal2, prefs.getString("idx", ""));
				    					
				    					list_talk.setAdapter(tAdapter);
				                		
				    					addItem2();
				                		
				    					talkbox_none.setVisibility(View.GONE);
				    					
				    					tAdapter.notifyDataSetChanged(); //리스트 데이터 새로고침
				                	}
				                	
				                	swipeRefreshLayout2.setRefreshing(false); //pull to refresh stop
				                }

				        	});
							
						}else {
							handler.post(new Runnable() {
				                public void run() {
				                	
				                	//게시판 게시물 없음 적용
									talkbox_none.setVisibility(View.VISIBLE);
			                		
			                		swipeRefreshLayout2.setRefreshing(false); //pull to refresh stop
				                }

				        	});
						}
					}
				});
				mlistThread.setDaemon(true);
				mlistThread.start();
            }

          });
		
		Thread mentThread = new Thread(new Runnable() {
			public void run() {
				
				String crmResult = httpRequest.getBoardMent(prefs.getString("idx", ""));
				
				handler.post(new Runnable() {
	                public void run() {
	                	
	                	// A null or "0" reply hides the notice box. Otherwise the notice text is
	                	// shown, with each <br> turned into a line break.
	                	if(crmResult != null && !crmResult.equals("0")){
	                		
	                		String cment = xml.getBoardMent(crmResult);
	                		Log.e("cment", cment);
	                		String editment = cment.replaceAll("<br>", "\n");
	                		
	                		box_notice.setVisibility(View.VISIBLE);
	                		tv_notice_chat.setText(editment);
	                		
	                	}else {
	                		box_notice.setVisibility(View.GONE);
	                	}
	                	
	                }
				});
			}
			});
		mentThread.setDaemon(true);
		mentThread.start();
		
		list_talk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// Without a saved mainid, a row tap opens signup instead of acting on the post.
				if(prefs.getString("mainid", "").equals("")){
					Intent intents = new Intent(getActivity(), Motion_Signup.class);
					startActivityForResult(intents, 0);
				}else {
					final HashMap<Object,Object> hm = subal2.get(position);
					
					// Tapping your own post (buseridx equals the stored idx) offers deletion.
					// Tapping anyone else's post loads that member's profile on a worker thread,
					// and the profile screen opens from handler.
					if(hm.get("buseridx").toString().equals(prefs.getString("idx", ""))){
						createDialog(hm,position).show();
					}else {
						Thread memberThread = new Thread(new Runnable() {
							public void run() {
								// Any exception while loading or reading the member fields, such as a
								// missing key, is only printed, and no screen opens.
								try{
									String result = httpRequest.getMemberInfo(hm.get("buseridx").toString());
									HashMap<Object,Object> hms = (HashMap<Object, Object>) xml.getUserXml(result).get(0);
									
											
									final Intent intent = new Intent(getActivity(), Motion_MemberDetail.class);
									intent.putExtra("idx", hms.get("idx").toString());
									intent.putExtra("userid", hms.get("userid").toString());
									intent.putExtra("profile", hms.get("profile").toString());
									intent.putExtra("username", hms.get("username").toString());
									
									intent.putExtra("sex", hms.get("sex").toString());
									intent.putExtra("introduce", hms.get("introduce").toString());
									intent.putExtra("interestment", hms.get("interestment").toString());
									intent.putExtra("status", hms.get("status").toString());
									intent.putExtra("location", hms.get("location").toString());
									intent.putExtra("phonenum", hms.get("phonenum").toString());
									intent.putExtra("age", hms.get("age").toString());
									intent.putExtra("pointcheck", hms.get("pointcheck").toString());
									handler.post(new Runnable() {
										public void run() {
											startActivity(intent);
										}
									});
									
									
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						});
						memberThread.setDaemon(true);
						memberThread.start();
					}
				}
			}
			
		});
		
		list_talk.setOnScrollListener(new AbsListView.OnScrollListener() {
			//리스트뷰 스크롤 리스너

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//아무것도 필요 없다.
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				//스크롤 리스너
				
				//게시판
				
				int count = totalItemCount - visibleItemCount;
					
	            // Fires once the last row is on screen. For example, with 40 rows and 8 visible,
	            // count is 32, so firstVisibleItem 32 or more qualifies. totalItemCount != 0 skips
	            // the call made while the list is still empty. The lock stops a second addItem2
	            // while one is pending.
	            if(firstVisibleItem >= count && totalItemCount != 0 && mLockListView2 == false) { 

	            	//게시판 더 불러오기

	            	if(shownCount2 != al2.size()){
	            		addItem2();
	            	}
	            	
	            }
					
			}
			
		});
		
		return rootView;
	}
	
	public void refreshList(){
		
		Thread mlistThread = new Thread(new Runnable() {
			public void run() {
    			
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putString("board1indata", Global_Data.getNowIndata());
    			editor.commit();
				
				String returnTxt = httpRequest.getBoardList1Page(prefs.getString("idx", ""), "1", prefs.getString("board1indata", ""));
				
				if(returnTxt != null && !returnTxt.equals("0")){
			
					final ArrayList<HashMap<Object, Object>> refreshed = xml.getBoardXml(returnTxt);
					
					handler.post(new Runnable() {
		                public void run() {
		                	
		                	// The list restarts from server page 1; al2 and page2 change on the UI
		                	// thread only.
		                	al2 = refreshed;
		                	page2 = 1;
		                	subal2 = new ArrayList<HashMap<Object,Object>>();
	    					shownCount2 = 0;
	    					tAdapter = new Helper_TextBoardList(getActivity(), subal2, prefs.getString("idx", ""));
	    					
	    					list_talk.setAdapter(tAdapter);
		                	
	    					if(al2.size() == 0){
	    						//게시판 게시물 없음 적용
		    					talkbox_none.setVisibility(View.VISIBLE);
		    					
		    					tAdapter.notifyDataSetChanged(); //리스트 데이터 새로고침
		                		
		                	}else {
		                		
		                		talkbox_none.setVisibility(View.GONE);
		    					
		                		addItem2();
		                	}
	    					
	    					swipeRefreshLayout2.setRefreshing(false);
		                }

		        	});
					
				}else {
					handler.post(new Runnable() {
		                public void run() {
		    					
		    				subal2 = new ArrayList<HashMap<Object,Object>>();
	    					shownCount2 = 0;
	    					tAdapter = new Helper_TextBoardList(getActivity(), subal2, prefs.getString("idx", ""));
	    					
	    					list_talk.setAdapter(tAdapter);
		                	
	    					tAdapter.notifyDataSetChanged(); //리스트 데이터 새로고침
	    					
	    					//게시판 게시물 없음 적용
							talkbox_none.setVisibility(View.VISIBLE);
		                }

		        	});
				}
			}
		});
		mlistThread.setDaemon(true);
		mlistThread.start();
	}
	
	// Moves the next window of up to 20 posts from al2 into subal2 after a one-second delay.
	// shownCount2 counts the posts already shown, and subal2 is always a prefix of al2 in the
	// same order. mLockListView2 stays true until the window is shown, or until the follow-up page
	// fetch has finished.
	public void addItem2() {
		
    	talk_loading.setVisibility(View.VISIBLE);
    	
		mLockListView2 = true;
		
		Runnable run = new Runnable() {
			public void run() {
			
			//로그인된 상태라면
			if(!prefs.getString("mainid", "").equals("")){
				int tempCount = 0;
			
				for(int i = shownCount2; i < shownCount2 + 20; i++){
					if(i < al2.size()){
						subal2.add(al2.get(i));
						tempCount++;
					}else {
						break;
					}
				}
				
				shownCount2 += tempCount;
				
				//새로운 페이지 불러와야 하는 구간
				if(shownCount2 % 20 == 0 && shownCount2 == al2.size()){
					
					page2 += 1;
					final ArrayList<HashMap<Object, Object>> pageAl2 = al2;
					
					Thread tt = new Thread(new Runnable() {
						public void run(){
							
							String talkReturn = httpRequest.getBoardList1Page(prefs.getString("idx", ""), page2+"", prefs.getString("board1indata", ""));
							
							// The new page is appended to al2 on the UI thread, unless a refresh
							// has replaced al2 meanwhile, and not to subal2. It becomes visible
							// only as later scrolls call addItem2.
							final ArrayList<HashMap<Object, Object>> talkAl = xml.getBoardXml(talkReturn);
							

							// The lock and the loading view are released only after the fetch
							// returns, so scrolling cannot start another load meanwhile.
							handler.post(new Runnable() {
				                public void run() {
				                	
				                	if(al2 == pageAl2 && talkAl.size() > 0){
				                		for(int i =0; i < talkAl.size(); i++){
				                			al2.add(talkAl.get(i));
				                		}
				                	}
				                	
				                	tAdapter.notifyDataSetChanged(); //리스트 데이터 새로고침
				                	
				            		mLockListView2 = false;
				                	talk_loading.setVisibility(View.GONE);
				                }

				        	});
						}
					});
					tt.setDaemon(true);
					tt.start();
				}else {
				
					tAdapter.notifyDataSetChanged(); //리스트 데이터 새로고침
					
					mLockListView2 = false;
	            	talk_loading.setVisibility(View.GONE);
	           	}
			}else {
				//로그인 창 띄우기
				if(shownCount2 == 60){
					Intent intents = new Intent(getActivity(), Motion_Signup.class);
					startActivityForResult(intents, 0);
					
					mLockListView2 = false;
	            	talk_loading.setVisibility(View.GONE);
				}else {
					int tempCount = 0;
					
					for(int i = shownCount2; i < shownCount2 + 20; i++){
						if(i < al2.size()){
							subal2.add(al2.get(i));
							tempCount++;
						}else {
							break;
						}
					}
					
					shownCount2 += tempCount;
					
					//새로운 페이지 불러와야 하는 구간
					if(shownCount2 % 20 == 0 && shownCount2 == al2.size()){
						
						page2 += 1;
						final ArrayList<HashMap<Object, Object>> pageAl2 = al2;
						
						Thread tt = new Thread(new Runnable() {
							public void run(){
								
								String talkReturn = httpRequest.getBoardList1Page(prefs.getString("idx", ""), page2+"", prefs.getString("board1indata", ""));
								
								final ArrayList<HashMap<Object, Object>> talkAl = xml.getBoardXml(talkReturn);
								

								handler.post(new Runnable() {
					                public void run() {
					                	
					                	if(al2 == pageAl2 && talkAl.size() > 0){
					                		for(int i =0; i < talkAl.size(); i++){
					                			al2.add(talkAl.get(i));
					                		}
					                	}
					                	
					                	tAdapter.notifyDataSetChanged(); //리스트 데이터 새로고침
					                	
					            		mLockListView2 = false;
					                	talk_loading.setVisibility(View.GONE);
					                }

					        	});
							}
						});
						tt.setDaemon(true);
						tt.start();
					}else {
					
						tAdapter.notifyDataSetChanged(); //리스트 데이터 새로고침
						
						mLockListView2 = false;
		            	talk_loading.setVisibility(View.GONE);
		           	}
				}
			}
		}
		};
		handler.postDelayed(run, 1000);
	}
	
	// Builds the delete confirmation for one post. It is not cancelable, so the dialog closes only
	// through one of its two buttons.
	private AlertDialog createDialog(final HashMap<Object, Object> hm, final int position) {

        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

        ab.setTitle("알림"); // Dialog title
        ab.setMessage("글을 삭제하시겠습니까?"); // Dialog 메세지 입력
        ab.setCancelable(false);
        ab.setPositiveButton("확인", new DialogInterface.OnClickListener(){
             public void onClick(DialogInterface dialog, int which){
            		 
            	 Thread deleteThread = new Thread(new Runnable() {
     				public void run() {
     					
     					final String result = httpRequest.delBoard1(prefs.getString("idx", ""),hm.get("boardidx").toString());
     					
     					handler.post(new Runnable() {
     						public void run() {
     							// On any result other than "1", the list is left as it was.
     							if("1".equals(result)){
     								
     								Toast.makeText(getActivity(), "글 삭제를 완료 했습니다.", Toast.LENGTH_SHORT).show();
     								
     								// position comes from the row click on subal2. Because subal2
     								// is a prefix of al2, the same index removes the same post
     								// from al2. The list is then rebuilt from the first window.
     								al2.remove(position);
     								// The server's later pages move up by one post, so only whole
     								// pages are kept and the page after them is fetched again.
     								if(al2.size() >= 20){
     									page2 = al2.size() / 20;
     									al2.subList(page2 * 20, al2.size()).clear();
     								}
     								
     							subal2 = new ArrayList<HashMap<Object,Object>>();
            					shownCount2 = 0;
            					tAdapter = new Helper_TextBoardList(getActivity(), subal2, prefs.getString("idx", ""));
            					
            					list_talk.setAdapter(tAdapter);
            					
            					if(al2.size() == 0){
            						//게시판 게시물 없음 적용
            						talkbox_none.setVisibility(View.VISIBLE);		                		
                            	}else {
                            	
                            		talkbox_none.setVisibility(View.GONE);        					
                            		
                            		addItem2();
                            	}
     								
     								
     							}else {
     								Toast.makeText(getActivity(), "글 삭제가 실패 했습니다.", Toast.LENGTH_SHORT).show();
     							}
     						}
     					});
     				}
     			});
            	 deleteThread.setDaemon(true);
            	 deleteThread.start();
             }
        });
        ab.setNegativeButton("취소", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
        	
        });

        AlertDialog dialog = ab.create();
        
        return dialog;
    }
	
}
