// Stand-in for the Material Design library's ProgressDialog, which no registry serves:
// a small dialog with its title and a spinner, with the members that NFCReader calls.
package com.gc.materialdesign.widgets;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog extends Dialog {
    public ProgressDialog(Context context, String title) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(title);
        layout.addView(text);
        setContentView(layout);
    }
}
