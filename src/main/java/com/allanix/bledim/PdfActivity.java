/*
 * Shows a PDF from the app's assets full screen with no title bar. The asset name and the heading
 * text arrive as the "fileName" and "title" intent extras, and tapping the back image finishes the
 * activity.
 */
package com.allanix.bledim;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

public class PdfActivity extends FragmentActivity {

    PDFView pdfView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pdf);
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        pdfView = (PDFView) findViewById(R.id.pdf_view);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        String fileName = getIntent().getStringExtra("fileName");
        tvTitle.setText(getIntent().getStringExtra("title"));
        // fromAsset looks the name up in the assets folder, so callers must pass a file that
        // exists there, such as "rgb.pdf" from WelcomeActivity.
        pdfView.fromAsset(fileName).load();
    }

}
