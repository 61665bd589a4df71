/*
 * Shows a consent screen with five checkboxes and a master box, and records the user's agreement.
 * The box listeners keep the OK button enabled only while all five boxes are ticked, and OK starts
 * disabled at the end of onCreate. Pressing OK writes the flag "dagree" and the agreement time
 * "dagreetime" to the default shared preferences, then returns result code 1 to the caller. Cancel
 * returns RESULT_CANCELED, and both buttons close the screen.
 */
package telratec.serchatok.muri.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import java.text.SimpleDateFormat;
import java.util.Date;

import telratec.serchatok.muri.R;

@SuppressLint("SetJavaScriptEnabled")
public class Popup_Power extends Activity
{
     CheckBox cb_agree_0 ,cb_agree_1 ,cb_agree_2 ,cb_agree_3 ,cb_agree_4 ,cb_agree_all ;
     Button ok_btn ,cancel_btn;
     SharedPreferences.Editor edit;
     SimpleDateFormat transFormat;

     public Popup_Power()
     {
          // The OK handler is the only user of this formatter. The pattern gives 24-hour local
          // time, so a quarter past three in the afternoon is stored as 15:15:00 after the date.
          transFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
     }

     @Override
     @SuppressLint( "JavascriptInterface" )
     protected void onCreate( Bundle savedInstanceState )
     {
          super.onCreate( savedInstanceState );

          // Must run before setContentView, because window features have to be requested before
          // content is added, otherwise the call throws.
          requestWindowFeature( Window.FEATURE_NO_TITLE );
          setContentView(R.layout.new_window_power);

          SharedPreferences pref;
          pref = PreferenceManager.getDefaultSharedPreferences( this );
          // The editor is kept in a field because the OK handler, which runs later, writes through
          // it.
          edit = pref.edit();

          cb_agree_0 = (CheckBox) findViewById(R.id.cb_agree_0);
          cb_agree_1 = (CheckBox) findViewById(R.id.cb_agree_1);
          cb_agree_2 = (CheckBox) findViewById(R.id.cb_agree_2);
          cb_agree_3 = (CheckBox) findViewById(R.id.cb_agree_3);
          cb_agree_4 = (CheckBox) findViewById(R.id.cb_agree_4);
          cb_agree_all = (CheckBox) findViewById(R.id.cb_agree_all);

          // Each box enables OK once all are checked, and clears "all" when unchecked
          cb_agree_0.setOnClickListener(new OnClickListener(){
               public void onClick(View v){
                 // Every box handler repeats the full check, so whichever box is ticked last turns
                 // OK on. Ticking the boxes one by one enables OK but leaves the master box as it
                 // was.
                 if(cb_agree_0.isChecked()==true&&cb_agree_1.isChecked()==true&&cb_agree_2.isChecked()==true&&cb_agree_3.isChecked()==true&&cb_agree_4.isChecked()==true)
                      ok_btn.setEnabled(true);
                 
                 // Unticking any single box disables OK, so the enabled state cannot outlast a
                 // partial set.
                 if(cb_agree_0.isChecked()==false){
                      cb_agree_all.setChecked(false);
                      ok_btn.setEnabled(false);
                 }
            }
          });
         
          cb_agree_1.setOnClickListener(new OnClickListener(){
               public void onClick(View v){
                 if(cb_agree_0.isChecked()==true&&cb_agree_1.isChecked()==true&&cb_agree_2.isChecked()==true&&cb_agree_3.isChecked()==true&&cb_agree_4.isChecked()==true)
                      ok_btn.setEnabled(true);
                 
                 if(cb_agree_1.isChecked()==false){
                      cb_agree_all.setChecked(false);
                      ok_btn.setEnabled(false);
                 }
            }
          });
          
          cb_agree_2.setOnClickListener(new OnClickListener(){
               public void onClick(View v){
                 if(cb_agree_0.isChecked()==true&&cb_agree_1.isChecked()==true&&cb_agree_2.isChecked()==true&&cb_agree_3.isChecked()==true&&cb_agree_4.isChecked()==true)
                      ok_btn.setEnabled(true);
                 
                 if(cb_agree_2.isChecked()==false){
                      cb_agree_all.setChecked(false);
                      ok_btn.setEnabled(false);
                 }
            }
          });
          
          cb_agree_3.setOnClickListener(new OnClickListener(){
               public void onClick(View v){
                 if(cb_agree_0.isChecked()==true&&cb_agree_1.isChecked()==true&&cb_agree_2.isChecked()==true&&cb_agree_3.isChecked()==true&&cb_agree_4.isChecked()==true)
                      ok_btn.setEnabled(true);
                 
                 if(cb_agree_3.isChecked()==false){
                      cb_agree_all.setChecked(false);
                      ok_btn.setEnabled(false);
                 }
            }
          });
          
          cb_agree_4.setOnClickListener(new OnClickListener(){
               public void onClick(View v){
                 if(cb_agree_0.isChecked()==true&&cb_agree_1.isChecked()==true&&cb_agree_2.isChecked()==true&&cb_agree_3.isChecked()==true&&cb_agree_4.isChecked()==true)
                      ok_btn.setEnabled(true);
                 
                 if(cb_agree_4.isChecked()==false){
                      cb_agree_all.setChecked(false);
                      ok_btn.setEnabled(false);
                 }
            }
          });
         
          // "All" box checks or unchecks every box at once
          cb_agree_all.setOnClickListener(new OnClickListener(){
               public void onClick(View v){
                   // isChecked already reflects the new state, because the CheckBox toggles itself
                   // before its click listener runs. setChecked on the other boxes does not fire
                   // their click listeners, so OK has to be set directly here.
                   if(cb_agree_all.isChecked()==true){
                        cb_agree_0.setChecked(true);
                        cb_agree_1.setChecked(true);
                        cb_agree_2.setChecked(true);
                        cb_agree_3.setChecked(true);
                        cb_agree_4.setChecked(true);
                        ok_btn.setEnabled(true);
                   }
                   else{
                        cb_agree_0.setChecked(false);
                        cb_agree_1.setChecked(false);
                        cb_agree_2.setChecked(false);
                        cb_agree_3.setChecked(false);
                        cb_agree_4.setChecked(false);
                        ok_btn.setEnabled(false);
                   }
            }
          });



          // The box listeners above refer to ok_btn, which is only assigned here; this works
          // because clicks can only arrive after onCreate has returned.
          ok_btn = (Button)findViewById(R.id.ok_btn);
          ok_btn.setOnClickListener(new OnClickListener(){
               public void onClick(View v){  
                    String to = transFormat.format( new Date() );
                    edit.putBoolean("dagree",true);
                    edit.putString("dagreetime",to);
                    // commit writes synchronously, so the values are stored before the screen
                    // closes.
                    edit.commit();
                    
                    // Result code 1 equals RESULT_FIRST_USER, not RESULT_OK, so the caller must
                    // compare with 1. The launching intent is passed back as the result data.
                    setResult(1 , getIntent()) ;
                    finish();
               }
          });

          cancel_btn =(Button)findViewById(R.id.cancel_btn);
          cancel_btn.setOnClickListener(new OnClickListener(){
               public void onClick( View v ){
                    setResult(RESULT_CANCELED);
                    finish();
               }
          });

          // OK starts disabled, so nothing is saved until all five boxes, or the master box, are
          // ticked.
          ok_btn.setEnabled(false);
     }
}
