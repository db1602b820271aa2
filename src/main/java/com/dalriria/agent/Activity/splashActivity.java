/*
 * Shows a splash layout with the screen kept on for 1000 ms, then starts mainActivity and finishes
 * itself.
 */
package com.dalriria.agent.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.dalriria.agent.R;

public class splashActivity extends Activity {

    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // время показа заставки
        mHandler.postDelayed(new Runnable(){
            @Override
            public void run(){
                Intent mainActivity = new Intent(splashActivity.this, mainActivity.class);
                startActivity(mainActivity);

                finish();
            }
        }, 1000);   // 1000 мсекунд
    }

    @Override
    public void onBackPressed() {
        // Dropping the pending runnable keeps mainActivity from being launched after the user has
        // already left with back.
        mHandler.removeCallbacksAndMessages(null);
        finish();
    }
}
