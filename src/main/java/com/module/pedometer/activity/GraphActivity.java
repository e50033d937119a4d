/*
 * Shows the stored walk history as three bar charts (steps, distance, calories), built at runtime
 * from ImageView bars and TextView labels inside RelativeLayouts, and lets the user wipe that
 * history. onCreate loads every record once, derives a power-of-two scale from each metric's
 * maximum, picks how many bars fit the screen width, then draws each chart starting at its newest
 * window. Each chart keeps its own offset into the shared walkRecords list, and the arrow clicks
 * move that offset by one and redraw only that chart. The delete menu item opens a confirmation
 * dialog whose listener reaches back through a weak reference to clear the table and close the
 * screen.
 */
package com.module.pedometer.activity;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import com.module.pedometer.dialog.ConfirmDialog;
import com.module.pedometer.prefs.SettingsStore;
import com.module.pedometer.tracking.WalkDatabase;
import com.module.pedometer.data.WalkData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.galbenix.pedometer.R;

public class GraphActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Item id for the delete action; it is added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private static int deleteMenuItemId = Menu.FIRST;

	private RelativeLayout stepsLayout;
	private RelativeLayout distanceLayout;
	private RelativeLayout caloriesLayout;
	private ImageView stepsLeftArrow;
	private ImageView stepsRightArrow;
	private ImageView distanceLeftArrow;
	private ImageView distanceRightArrow;
	private ImageView caloriesLeftArrow;
	private ImageView caloriesRightArrow;
	/**
	 * Each bar's id is its base plus its record index, and the label rules anchor to those ids.
	 * The bases are 512 apart, so the three charts keep separate id ranges while there are fewer
	 * than 512 records.
	 */
	private int stepsIdBase = 32768;
	private int distanceIdBase = 33280;
	private int caloriesIdBase = 33792;

	/**
	 * Loaded once in onCreate and shared by all three charts. The order the database returns is
	 * the left-to-right order of the bars.
	 */
	private ArrayList<WalkData> walkRecords = new ArrayList<WalkData>();
	/**
	 * Index of the first record shown in each chart. The arrow handlers keep it between 0 and size
	 * minus visibleCount.
	 */
	private int stepsOffset = 0;
	private int distanceOffset = 0;
	private int caloriesOffset = 0;
	/**
	 * Number of halvings for each metric. A bar's height in dp is its value divided by 2 to this
	 * power.
	 */
	private int stepsScaleSteps = 0;
	private int distanceScaleSteps = 0;
	private int caloriesScaleSteps = 0;

	/**
	 * Bars per chart window; onCreate resets it to 7 or 6 from the screen width.
	 */
	private int visibleCount = 7;

	/**
	 * Redraws the calories chart for the window that starts at offset, clearing the old views
	 * first. The arrow images switch on or off to show whether the window can move further in that
	 * direction.
	 */
	public void drawCaloriesGraph(int offset) {
		caloriesLayout.removeAllViews();

		// Spacings in dp converted to pixels: the gap between bars, the room below the bars for
		// the date label, and the gap between a bar and its value label.
		float barGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		float dateLabelRoom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		float labelGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());

		if (offset == 0) {
			caloriesLeftArrow.setImageResource(R.drawable.arrow_left_off);
		} else {
			caloriesLeftArrow.setImageResource(R.drawable.arrow_left_on);
		}
		if (walkRecords.size() - caloriesOffset > visibleCount) {
			caloriesRightArrow.setImageResource(R.drawable.arrow_right_on);
		} else {
			caloriesRightArrow.setImageResource(R.drawable.arrow_right_off);
		}

		// With no more records than the window holds, all of them are drawn. Otherwise exactly
		// visibleCount are drawn, so offset must be at most size minus visibleCount to stay in
		// range.
		int loopCount = walkRecords.size() <= visibleCount ? walkRecords.size() : visibleCount;
		for (int i = offset; i < (loopCount + offset); i++) {
			WalkData walkData = walkRecords.get(i);

			ImageView imageView = new ImageView(this);
			imageView.setId(caloriesIdBase + i);
			imageView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));

			float value = Float.parseFloat(walkData.getCalories());
			// Computes 2 to the calories scale power. For example, 3 halvings give 8, so 400
			// calories draw as a 50 dp bar.
			int scaleValue = 1;
			for (int j = 0; j < caloriesScaleSteps; j++) {
				scaleValue *= 2;
			}

			float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value / scaleValue, getResources().getDisplayMetrics());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
			params.leftMargin = (int) barGap;
			// Each bar after record 0 is placed to the right of the bar for the previous index.
			// Aligning to the bottom with a margin makes the bars grow upward from a common
			// baseline above the date labels.
			if (i != 0) {
				params.addRule(RelativeLayout.RIGHT_OF, caloriesIdBase + i - 1);
			}
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.bottomMargin = (int) dateLabelRoom;
			caloriesLayout.addView(imageView, params);

			// Two labels per bar: j 0 is the date at the very bottom, and j 1 is the value sitting
			// just above the bar. Both span the bar's left and right edges with centered text.
			for (int j = 0; j < 2; j++) {
				TextView tv = new TextView(this);
				tv.setTextColor(ResourcesCompat.getColor(getResources(), R.color.txt_primary, null));
				tv.setTextSize(9);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				if (j == 0) {
					CharSequence date = DateFormat.format("MM.dd", walkData.getTime());
					tv.setText(date.toString());
				} else {
					// Truncates to two decimals rather than rounding: 12.3456 becomes 1234, then
					// 12.34.
					float calories = (int) (Double.parseDouble(walkData.getCalories()) * 100) / 100.0f;
					tv.setText(String.valueOf(calories));
				}

				params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_LEFT, caloriesIdBase + i);
				params.addRule(RelativeLayout.ALIGN_RIGHT, caloriesIdBase + i);
				if (j == 0) {
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				} else {
					params.addRule(RelativeLayout.ABOVE, caloriesIdBase + i);
					params.bottomMargin = (int) labelGap;
				}
				caloriesLayout.addView(tv, params);
			}
		}
	}

	/**
	 * Same layout as the calories chart but for distance, with a smaller bottom margin for the
	 * date label and a value label that may be converted to miles.
	 */
	public void drawDistanceGraph(int offset) {
		distanceLayout.removeAllViews();

		float barGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		float dateLabelRoom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		float labelGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());

		if (offset == 0) {
			distanceLeftArrow.setImageResource(R.drawable.arrow_left_off);
		} else {
			distanceLeftArrow.setImageResource(R.drawable.arrow_left_on);
		}
		if (walkRecords.size() - distanceOffset > visibleCount) {
			distanceRightArrow.setImageResource(R.drawable.arrow_right_on);
		} else {
			distanceRightArrow.setImageResource(R.drawable.arrow_right_off);
		}

		int loopCount = walkRecords.size() <= visibleCount ? walkRecords.size() : visibleCount;
		for (int i = offset; i < (loopCount + offset); i++) {
			WalkData walkData = walkRecords.get(i);

			ImageView imageView = new ImageView(this);
			imageView.setId(distanceIdBase + i);
			imageView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));

			// Bar height uses the stored value, so the chart's shape is the same under either unit
			// setting; only the label is converted.
			float value = Float.parseFloat(walkData.getDistance());
			int scaleValue = 1;
			for (int j = 0; j < distanceScaleSteps; j++) {
				scaleValue *= 2;
			}

			float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value / scaleValue, getResources().getDisplayMetrics());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
			params.leftMargin = (int) barGap;
			if (i != 0) {
				params.addRule(RelativeLayout.RIGHT_OF, distanceIdBase + i - 1);
			}
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.bottomMargin = (int) dateLabelRoom;
			distanceLayout.addView(imageView, params);

			for (int j = 0; j < 2; j++) {
				TextView tv = new TextView(this);
				tv.setTextColor(ResourcesCompat.getColor(getResources(), R.color.txt_primary, null));
				tv.setTextSize(9);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				if (j == 0) {
					CharSequence date = DateFormat.format("MM.dd", walkData.getTime());
					tv.setText(date.toString());
				} else {
					double distanceValue = Double.parseDouble(walkData.getDistance());
					// Stored distance is converted to miles when that unit is selected
					if(SettingsStore.getUnitDistance(this).equals("mile")){
						distanceValue = distanceValue * 0.621371;
					}
					// Truncates after any conversion. For example, 5.0 becomes 3.106855 in miles,
					// then 310, and is shown as 3.1.
					float distance = (int) (distanceValue * 100) / 100.0f;
					tv.setText(String.valueOf(distance));
				}
				params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_LEFT, distanceIdBase + i);
				params.addRule(RelativeLayout.ALIGN_RIGHT, distanceIdBase + i);
				if (j == 0) {
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				} else {
					params.addRule(RelativeLayout.ABOVE, distanceIdBase + i);
					params.bottomMargin = (int) labelGap;
				}
				distanceLayout.addView(tv, params);
			}
		}
	}

	/**
	 * Same as the other two charts, for steps; its value label shows the stored steps string
	 * unchanged.
	 */
	public void drawStepsGraph(int offset) {
		stepsLayout.removeAllViews();

		float barGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		float dateLabelRoom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		float labelGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());

		if (offset == 0) {
			stepsLeftArrow.setImageResource(R.drawable.arrow_left_off);
		} else {
			stepsLeftArrow.setImageResource(R.drawable.arrow_left_on);
		}
		if (walkRecords.size() - offset > visibleCount) {
			stepsRightArrow.setImageResource(R.drawable.arrow_right_on);
		} else {
			stepsRightArrow.setImageResource(R.drawable.arrow_right_off);
		}

		int loopCount = walkRecords.size() <= visibleCount ? walkRecords.size() : visibleCount;
		for (int i = offset; i < (loopCount + offset); i++) {
			WalkData walkData = walkRecords.get(i);
			ImageView imageView = new ImageView(this);
			imageView.setId(stepsIdBase + i);
			imageView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));

			// Example: a 5000-step record with a scale of 6 divides by 64 and draws a 78.125 dp
			// bar.
			float value = Float.parseFloat(walkData.getSteps());
			int scaleValue = 1;
			for (int j = 0; j < stepsScaleSteps; j++) {
				scaleValue *= 2;
			}

			float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value / scaleValue, getResources().getDisplayMetrics());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
			params.leftMargin = (int) barGap;
			if (i != 0) {
				params.addRule(RelativeLayout.RIGHT_OF, stepsIdBase + i - 1);
			}
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.bottomMargin = (int) dateLabelRoom;
			stepsLayout.addView(imageView, params);

			for (int j = 0; j < 2; j++) {
				TextView tv = new TextView(this);
				tv.setTextColor(ResourcesCompat.getColor(getResources(), R.color.txt_primary, null));
				tv.setTextSize(9);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				if (j == 0) {
					CharSequence date = DateFormat.format("MM.dd", walkData.getTime());
					tv.setText(date.toString());
				} else {
					tv.setText(walkData.getSteps());
				}

				params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_LEFT, stepsIdBase + i);
				params.addRule(RelativeLayout.ALIGN_RIGHT, stepsIdBase + i);
				if (j == 0) {
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				} else {
					params.addRule(RelativeLayout.ABOVE, stepsIdBase + i);
					params.bottomMargin = (int) labelGap;
				}
				stepsLayout.addView(tv, params);
			}
		}
	}

	/**
	 * Each arrow moves only its own chart by one record. Left stops at offset 0, and right stops
	 * once the last record is inside the window, so drawing never indexes past the list. A click
	 * at either limit redraws nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.graph_btn_moveleftsteps) {
			if (stepsOffset != 0) {
				stepsOffset--;
				drawStepsGraph(stepsOffset);
			}
			return;
		}
		if (view.getId() == R.id.graph_btn_moverightsteps) {
			if (walkRecords.size() - stepsOffset > visibleCount) {
				stepsOffset++;
				drawStepsGraph(stepsOffset);
			}
			return;
		}
		if (view.getId() == R.id.graph_btn_moveleftdistance) {
			if (distanceOffset != 0) {
				distanceOffset--;
				drawDistanceGraph(distanceOffset);
			}
			return;
		}
		if (view.getId() == R.id.graph_btn_moverightdistance) {
			if (walkRecords.size() - distanceOffset > visibleCount) {
				distanceOffset++;
				drawDistanceGraph(distanceOffset);
			}
			return;
		}
		if (view.getId() == R.id.graph_btn_moveleftcalories) {
			if (caloriesOffset != 0) {
				caloriesOffset--;
				drawCaloriesGraph(caloriesOffset);
			}
			return;
		}
		if (view.getId() == R.id.graph_btn_moverightcalories) {
			if (walkRecords.size() - caloriesOffset > visibleCount) {
				caloriesOffset++;
				drawCaloriesGraph(caloriesOffset);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_graph);

		bindToolbar(R.id.toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.action_label_chart);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Reads the screen width in pixels, falling back to an older Display call whenever a
		// method is missing at runtime and throws NoSuchMethodError.
		Display display = getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		int width;
		try {
			display.getRealSize(outSize);
			width = outSize.x;
		} catch (NoSuchMethodError e) {
			try {
				display.getSize(outSize);
				width = outSize.x;
			} catch (NoSuchMethodError e2) {
				width = display.getWidth();
			}
		}

		// A screen wider than 700 px fits 7 bars; anything else gets 6.
		if (width > 700) {
			visibleCount = 7;
		} else {
			visibleCount = 6;
		}

		// These lookups and listeners must run before any draw call, since the draw methods write
		// to these layouts and arrow images.
		stepsLayout = findViewById(R.id.graph_rl_graphsteps);
		distanceLayout = findViewById(R.id.graph_rl_graphdistance);
		caloriesLayout = findViewById(R.id.graph_rl_graphcalories);
		stepsLeftArrow = findViewById(R.id.graph_btn_moveleftsteps);
		stepsRightArrow = findViewById(R.id.graph_btn_moverightsteps);
		distanceLeftArrow = findViewById(R.id.graph_btn_moveleftdistance);
		distanceRightArrow = findViewById(R.id.graph_btn_moverightdistance);
		caloriesLeftArrow = findViewById(R.id.graph_btn_moveleftcalories);
		caloriesRightArrow = findViewById(R.id.graph_btn_moverightcalories);

		stepsLeftArrow.setOnClickListener(this);
		stepsRightArrow.setOnClickListener(this);
		distanceLeftArrow.setOnClickListener(this);
		distanceRightArrow.setOnClickListener(this);
		caloriesLeftArrow.setOnClickListener(this);
		caloriesRightArrow.setOnClickListener(this);

		// Records with zero steps are deleted from the database before loading, so they never
		// appear as bars or affect the maxima.
		WalkDatabase.getInstance().deleteWalkBySelection(WalkDatabase.stepsColumn + " = '0'");
		walkRecords = WalkDatabase.getInstance().getAllWalks();
		float stepsMax = 0;
		float distanceMax = 0;
		float caloriesMax = 0;
		// Finds each metric's maximum. If a value fails to parse, the catch skips the rest of that
		// record, so a bad steps value also leaves its distance and calories out of the maxima.
		for (int i = 0; i < walkRecords.size(); i++) {
			try {
				WalkData walkData = walkRecords.get(i);

				float tempSteps = Float.parseFloat(walkData.getSteps());
				if (!(stepsMax > tempSteps)) {
					stepsMax = tempSteps;
				}
				float tempDistance = Float.parseFloat(walkData.getDistance());
				if (!(distanceMax > tempDistance)) {
					distanceMax = tempDistance;
				}
				float tempCalories = Float.parseFloat(walkData.getCalories());
				if (!(caloriesMax > tempCalories)) {
					caloriesMax = tempCalories;
				}
			} catch (NumberFormatException e) {
			}
		}
		// Count how many halvings bring each maximum down to 100, used to scale the bar heights
		while (stepsMax > 100) {
			stepsMax /= 2;
			stepsScaleSteps++;
		}
		// Example: a maximum of 250 halves to 125 and then 62.5, giving a scale of 2 with a
		// tallest bar of 62.5 dp. A maximum at or below 100 keeps scale 0 and is drawn unscaled.
		while (distanceMax > 100) {
			distanceMax /= 2;
			distanceScaleSteps++;
		}
		while (caloriesMax > 100) {
			caloriesMax /= 2;
			caloriesScaleSteps++;
		}

		// Every chart starts at its newest window. With 10 records and 7 bars, the offset is 3,
		// records 3 to 9 are shown, and the right arrow is off because 10 minus 3 is not above 7.
		if (walkRecords.size() > visibleCount) {
			stepsOffset = walkRecords.size() - visibleCount;
			distanceOffset = walkRecords.size() - visibleCount;
			caloriesOffset = walkRecords.size() - visibleCount;
		}

		// The draw calls come last because they read the scale counts, visibleCount and the
		// offsets set above.
		drawStepsGraph(stepsOffset);
		drawDistanceGraph(distanceOffset);
		drawCaloriesGraph(caloriesOffset);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The delete action appears as an icon in the toolbar when there is room, otherwise in the
		// overflow menu.
		MenuItem item = menu.add(Menu.NONE, deleteMenuItemId, Menu.NONE, "Delete");
		item.setIcon(R.drawable.ic_option_delete);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up button simply closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		// Delete does not act directly; it only opens the confirmation dialog.
		if (item.getItemId() == deleteMenuItemId) {
			showDeleteDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reuses a confirmation dialog already registered under the tag, such as one restored after
	 * the activity is recreated, instead of showing a second one. The listener is set in both
	 * cases, so the dialog always calls back into the current activity.
	 */
	private void showDeleteDialog() {

		ConfirmDialog dialog = (ConfirmDialog) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DELETE");
		if (dialog == null) {
			dialog = ConfirmDialog.newInstance(R.string.dialogalert_initialize, R.string.dialogalert_initializedata, R.string.dialog_btn_ok, R.string.dialog_btn_cancel, false);
			dialog.show(getSupportFragmentManager(), "TAG_DIALOG_DELETE");
		}
		dialog.setListener(new DeleteClickListener(this));
	}

	/**
	 * Only the positive button clears the whole walk table, shows a toast and closes the screen.
	 * Every button dismisses the dialog.
	 */
	private void onDeleteConfirmed(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			WalkDatabase.getInstance().deleteTable(WalkDatabase.walkTable);
			Toast.makeText(this, getString(R.string.toast_initialize_success), Toast.LENGTH_SHORT).show();
			finish();
		}
		dialog.dismiss();
	}

	/**
	 * Holds the activity weakly so the dialog does not keep a finished activity alive. A click
	 * that arrives after the activity has been collected does nothing.
	 */
	private static class DeleteClickListener implements DialogInterface.OnClickListener {

		WeakReference<GraphActivity> activityRef;

		DeleteClickListener(GraphActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			GraphActivity activity = activityRef.get();
			if (activity != null) {
				activity.onDeleteConfirmed(dialog, which);
			}
		}
	}

}
