/*
 * Shows a menu screen with two entries. The vod entry opens DownloadsActivity and the serial entry
 * opens DownloadSerials, each started as a new activity on top of this one.
 */
package app.online.mobile.hejo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class OfflineMenu extends AppCompatActivity {

    public LinearLayout vodButton, serialButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_menu);
        
        setupClickListeners();
    }
    
    /**
     * Looks up both views before attaching listeners, so it must run after setContentView. Each
     * tap starts a new activity instance.
     */
    public final void setupClickListeners() {
        vodButton = findViewById(R.id.vod);
        serialButton = findViewById(R.id.serial);
        
        vodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OfflineMenu.this, DownloadsActivity.class));
            }
        });

        serialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OfflineMenu.this, DownloadSerials.class));
            }
        });
    }
}
