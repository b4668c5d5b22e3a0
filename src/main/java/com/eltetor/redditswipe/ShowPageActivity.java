/*
 * Shows a message passed under SHOW_PAGE_MESSAGE, read from saved state when the activity is
 * recreated and from the launching intent's extras otherwise. An OK button finishes the activity,
 * and the message is saved again so it survives recreation.
 */
package com.eltetor.redditswipe;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ShowPageActivity extends BaseActivity {
    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if(savedInstanceState != null) {
            bundle = savedInstanceState;
        }
        // On first creation the launching intent must carry extras, or this lookup fails on a null
        // bundle.
        message = bundle.getString("SHOW_PAGE_MESSAGE");
        setContentView(R.layout.show_page_activity_layout);

        Button okButton = (Button)findViewById(R.id.show_page_activity_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });



        TextView textView = (TextView)findViewById(R.id.show_page_activity_text_view);
        textView.setText(message);

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("SHOW_PAGE_MESSAGE", message);
    }

}
