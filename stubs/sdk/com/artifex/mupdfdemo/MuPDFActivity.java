// Stand-in for MuPDF's viewer screen MuPDFActivity: a plain screen that is started with the extra
// "path" (the PDF's absolute path) and shows the file's name; it renders nothing.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;

public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("path");
        TextView name = new TextView(this);
        name.setGravity(Gravity.CENTER);
        name.setText(path == null ? "" : new File(path).getName());
        setContentView(name);
    }
}
