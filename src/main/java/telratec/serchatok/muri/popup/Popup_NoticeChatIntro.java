/*
 * Activity that shows the text from the "ment" intent extra in a popup that cannot be captured. It
 * closes when OK is tapped, or on its own five seconds after creation. A daemon thread sleeps for
 * that time and then posts finish to the main thread. onDestroy interrupts that thread so it stops
 * waiting once the popup is gone.
 */
package telratec.serchatok.muri.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tsengvn.typekit.TypekitContextWrapper;

import telratec.serchatok.muri.R;

@SuppressLint("SetJavaScriptEnabled")
public class Popup_NoticeChatIntro extends Activity {

    Button chat_notice_ok;
    Handler handler = new Handler();
    Thread endThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_window_noticeinchat);
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Without the extra this is null, and the TextView shows empty text.
        String ment = getIntent().getStringExtra("ment");

        TextView tv_notice_chat = (TextView) findViewById(R.id.tv_notice_chat);
        tv_notice_chat.setText(ment);

        chat_notice_ok = (Button) findViewById(R.id.chat_notice_ok);
        chat_notice_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Close the popup automatically after five seconds
        endThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    // finish must run on the main thread, so it is posted through the handler. An
                    // interrupt during the sleep skips the post.
                    handler.post(new Runnable() {
                        public void run() {
                            Log.e("finish","finish");
                            finish();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        endThread.setDaemon(true);
        endThread.start();
    }

    /**
     * Closing with OK before the five seconds pass interrupts the sleeping thread, so no late
     * finish is posted.
     */
    protected void onDestroy() {
        super.onDestroy();
    	// Any exception raised while stopping the timer thread is ignored, so teardown always
    	// completes.
    	try{
        	endThread.interrupt();
        	endThread.stop();
        }catch(Exception e){

        }
    }

    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }
}
