package app.online.mobile.hejo;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lets the user pick the live stream quality. GlobalVariables.quality holds the literal constants
 * "720p", "480p" and "360p", because MainActivity compares it with ==.
 */
public class Settings extends AppCompatActivity {

    public RadioGroup qualityGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initViews();
    }

    /**
     * The current quality is checked before the listener is set, so opening the screen changes
     * nothing.
     */
    public final void initViews() {
        qualityGroup = findViewById(R.id.quality_group);

        if (GlobalVariables.quality == "360p") {
            qualityGroup.check(R.id.q360);
        } else if (GlobalVariables.quality == "480p") {
            qualityGroup.check(R.id.q480);
        } else {
            qualityGroup.check(R.id.q720);
        }

        qualityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.q360) {
                    GlobalVariables.quality = "360p";
                } else if (checkedId == R.id.q480) {
                    GlobalVariables.quality = "480p";
                } else if (checkedId == R.id.q720) {
                    GlobalVariables.quality = "720p";
                }
            }
        });
    }
}
