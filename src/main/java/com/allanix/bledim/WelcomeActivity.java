/*
 * Gates launch behind a consent checkbox. A stored boolean under KEY decides whether to go
 * straight to MainActivity. Otherwise the welcome layout is shown, and btn_go proceeds only when
 * the box is ticked, saving the flag so later launches skip this screen. The two text links open
 * PdfActivity with a bundled PDF, using the tapped text as the title.
 */
package com.allanix.bledim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class WelcomeActivity extends FragmentActivity {

    private static final String KEY = "aaaa";
    private CheckBox checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A missing entry reads as false, so a first launch always shows the consent screen.
        boolean agree = (boolean) SPUtils.get(this, KEY, false);
        if (agree) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes this screen from the back stack, so Back from MainActivity does
            // not return here.
            finish();
        }
        setContentView(R.layout.activity_welcome);
        checkBox = (CheckBox) findViewById(R.id.rb_check);
    }

    /**
     * Dispatches on view id, and ids not listed in the switch are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_go:
                if (checkBox.isChecked()) {
                    SPUtils.put(this, KEY, true);
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                } else {
                    // Without the tick, the user only sees a toast and stays on this screen, and
                    // nothing is saved.
                    Toast.makeText(this, getString(R.string.privacy_hint), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_privacy: {
                Intent intent = new Intent(this, PdfActivity.class);
                intent.putExtra("fileName", "rgb.pdf");
                // The link's visible text becomes the heading of the PDF screen.
                intent.putExtra("title", ((TextView) v).getText().toString());
                startActivity(intent);
            }
            break;
            case R.id.tv_user_protocol: {
                Intent intent = new Intent(this, PdfActivity.class);
                intent.putExtra("fileName", "rgbg.pdf");
                intent.putExtra("title", ((TextView) v).getText().toString());
                startActivity(intent);
            }
            break;
        }
    }
}
