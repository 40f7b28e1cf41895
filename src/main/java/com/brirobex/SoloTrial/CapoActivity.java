/*
 * Lets the user place a capo on frets 0 to 8 by touching a screen-height strip, mapping the raw
 * touch Y to the nearest of nine fret lines. The chosen fret is stored in ChordPlayer.capo, which
 * onResume reads back to place the capo image; fret 0 hides it.
 */
package com.brirobex.SoloTrial;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class CapoActivity extends BaseActivity {
	/**
	 * Fret line positions as fractions of screen height; on a 1000 px screen they become 34, 174,
	 * 299 ... 942 px in fretY.
	 */
	final float [] fretPositions = {.034f, .174f, .299f, .424f, .542f, .650f, .754f, .852f, .942f};
	float [] fretY = new float[9];
	RelativeLayout.LayoutParams layoutParams;
	View capoImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capo);

		com.apsalar.sdk.c.a("g_Add_Capo");

		layoutParams = new RelativeLayout.LayoutParams(
				 	RelativeLayout.LayoutParams.MATCH_PARENT,
				 	RelativeLayout.LayoutParams.WRAP_CONTENT);

		capoImage = findViewById(R.id.img_capo);

		float screenHeight = getResources().getDisplayMetrics().heightPixels;
		for (int i = 0; i < 9; i++) {
			fretY[i] = fretPositions[i] * screenHeight;
		}

		View capoTouchArea = findViewById(R.id.img_capo_numbers);
		capoTouchArea.setOnTouchListener(new CapoTouchListener());

		Toast.makeText(this, R.string.ca_capo_instruction, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResume() {
		super.onResume();

		setCapoPosition(ChordPlayer.capo);
	}


	class CapoTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Raw Y is in screen coordinates, matching fretY, which is scaled from the full
			// display height.
			float touchY = event.getRawY();
			int selectedFret = 0;
			for (int i = 0; i < 9; i++) {
				if (touchY < fretY[i]) {
					selectedFret = i;
					if (i > 0 && Math.abs(fretY[i - 1] - touchY) < (fretY[i] - touchY))
						selectedFret--;
					break;
				}
				if (i == 8)
					selectedFret = 8;
			}

			if (selectedFret != ChordPlayer.capo)
				setCapoPosition(selectedFret);

			return true;
		}
	}

	public void setCapoPosition(int fret) {
		ChordPlayer.capo = fret;

		// Places the image's top 15 dp above the chosen fret line.
		layoutParams.topMargin = (int)fretY[fret] - (int)DeviceUtils.dpToPx(15.0f);
		capoImage.setLayoutParams(layoutParams);
		capoImage.setVisibility(ChordPlayer.capo == 0 ? View.GONE : View.VISIBLE);
	}
}
