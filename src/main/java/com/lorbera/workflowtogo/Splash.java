/*
 * Shows the splash layout and, after 500 ms, opens TourView with a fade and finishes itself.
 * Meanwhile a background thread creates the resource directories; that thread is not awaited, so
 * the tour may start first.
 */
package com.lorbera.workflowtogo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.lorbera.workflowtogo.utils.Utils;
import com.lorbera.workflowtogo.view.TourView;

import eu.newish.workflowtogo.R;

public class Splash extends Activity {
	
	private static final int SPLASH_TIME = 500 ;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Handler splashHandler = new Handler() ;
        splashHandler.postDelayed(splashRunable, SPLASH_TIME) ;

        new Thread(new Runnable() {
			
			@Override
			public void run() {
				Utils.createResourcesDirectories();				
			}
		}).start();
    }
    
    private Runnable splashRunable = new Runnable() {
        @Override
        public void run() {
            // Skips the launch if the splash is already finishing, for example when the user
            // backed out before the delay ended.
            if(!isFinishing()) {
            	startActivity(new Intent(Splash.this, TourView.class));
            	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);            	
            	finish();
            }
        }
    } ;
}
