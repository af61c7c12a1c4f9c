/*
 * A launcher screen whose two buttons each start another activity, passing the button's own label
 * under the extra "option". As the tests show, the opened screen shows that label (for example
 * "Curl") as its title.
 */
package cn.sollelia.nettools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import cn.sollelia.nettools.tcping.Activity_option_tcping;

/**
 * Launcher: one button per screen; each screen gets the button's word as its "option".
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.curl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view is cast to Button, so R.id.curl must be a Button in the layout
                // or the click throws ClassCastException.
                open(Activity_option_curl.class, (Button) v);
            }
        });
        findViewById(R.id.tcping).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(Activity_option_tcping.class, (Button) v);
            }
        });
    }

    private void open(Class<?> screen, Button button) {
        Intent intent = new Intent(this, screen);
        // The extra carries the label text exactly as displayed.
        intent.putExtra("option", button.getText().toString());
        startActivity(intent);
    }
}
