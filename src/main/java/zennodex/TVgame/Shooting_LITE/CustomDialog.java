/*
 * A title-less dialog with a transparent background that shows the howtoplay image from
 * custom_dialog and closes when a finger lifts off the image.
 */
package zennodex.TVgame.Shooting_LITE;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

class CustomDialog extends Dialog {
	ImageView howtoplay;
	Context mContext;
	public CustomDialog(Context context) {
		super(context);
	   mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		setContentView(R.layout.custom_dialog);	
		howtoplay = (ImageView) findViewById(R.id.howtoplay);
		
		howtoplay.setOnTouchListener(new View.OnTouchListener(){
			
			public boolean onTouch(View v, MotionEvent event){
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					break;
				case MotionEvent.ACTION_UP:
					dismiss();
					break;
				}
				// Returning true on ACTION_DOWN is what lets the view get the later ACTION_UP;
				// returning false would mean dismiss never runs.
				return true;
			}
		});
	}
	

}
