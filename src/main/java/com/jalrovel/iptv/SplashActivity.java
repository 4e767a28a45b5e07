/*
 * Shows the logo centred on a solid background, fades and scales it in, then eases it down
 * slightly. When that finishes it starts MainActivity with a fade and finishes itself.
 */
package com.jalrovel.iptv;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF07090F);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ibba_logo_image);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Converts 150 dp to pixels, so a density of 2.0 gives a 300 px square.
        int size = (int) (150 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
        root.addView(logo, params);

        setContentView(root);
        // The logo starts invisible at 72% scale, so the 420 ms animation grows it to full size,
        // and the 180 ms one then settles it at 96%.
        logo.setAlpha(0f);
        logo.setScaleX(0.72f);
        logo.setScaleY(0.72f);

        // Animación sin dependencias externas: entrada suave + pequeño rebote final.
        logo.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(420)
            .withEndAction(() -> logo.animate()
                .alpha(0.96f)
                .scaleX(0.96f)
                .scaleY(0.96f)
                .setDuration(180)
                .withEndAction(() -> {
                    startActivity(new Intent(this, MainActivity.class));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    // Finishing removes the splash from the back stack, so pressing back in
                    // MainActivity does not return here.
                    finish();
                })
                .start())
            .start();
    }
}
