/*
 * Shows and edits the pedometer's stored settings: daily goal, distance unit, height, weight and
 * stride with their units, spoken feedback, goal notification, sensitivity, exercise type and
 * theme. onCreate reads each value from SettingsStore, fills the views, and only then attaches
 * listeners, so later edits write straight back to the store. Height and stride are stored in
 * centimetres and weight in kilograms. The edit boxes show them converted into the chosen unit,
 * and their text watchers convert typed values back before saving. Sensitivity, exercise type and
 * theme are picked in SingleChoiceDialog fragments whose static listeners reach this activity
 * through a WeakReference.
 */
package com.module.pedometer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.module.pedometer.dialog.SingleChoiceDialog;
import com.module.pedometer.prefs.SettingsStore;
import com.module.pedometer.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.galbenix.pedometer.R;

/**
 * Also acts as the click listener for the four settings rows registered in onCreate; onClick
 * routes each row to its dialog or action.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Daily step goal box; its watcher saves every change that parses as an int.
	 */
	private EditText		goalWalkEdit;
	/**
	 * Labels for the dialog-chosen settings, rewritten by setSensitivity, saveExerciseType and
	 * applyTheme after a choice.
	 */
	private TextView		sensitivityText, exerciseTypeText, themeText, versionText;
	private CheckBox 		speakCheckBox;
	private SwitchCompat 	notificationSwitch;
	/**
	 * Kept as fields because the unit radio listeners rewrite them with the stored value converted
	 * into the newly chosen unit.
	 */
	private EditText 		heightEdit, weightEdit, strideEdit;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_settings);

		bindToolbar(R.id.toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.action_label_settings);
			// Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Each of these rows is dispatched by id in onClick below.
		findViewById(R.id.settings_rl_sensitivity).setOnClickListener(this);
		findViewById(R.id.settings_rl_exercisetype).setOnClickListener(this);
		findViewById(R.id.settings_rl_policy).setOnClickListener(this);
		findViewById(R.id.settings_rl_theme).setOnClickListener(this);


		String stepStr = String.valueOf(SettingsStore.getGoal(this));
		goalWalkEdit = findViewById(R.id.settings_edt_goalwalk);
		goalWalkEdit.setText(stepStr);
		// Places the cursor after the prefilled number.
		goalWalkEdit.setSelection(stepStr.length());
		// Attached after setText, so filling the box here does not write the goal back.
		goalWalkEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String text = goalWalkEdit.getText().toString();
				// An emptied box saves a goal of 0. Text that is not an int, such as a number
				// above Integer.MAX_VALUE, throws, and the exception is ignored so the previous
				// goal stays stored.
				if (text == null || text.length() == 0)	text = "0";

				try {
					int goal = Integer.parseInt(text);
					SettingsStore.setGoal(SettingActivity.this, goal);
				} catch (NumberFormatException e) {}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});


		RadioGroup distanceRg = findViewById(R.id.settings_rg_distance);
		RadioButton mileRb = findViewById(R.id.settings_rb_mile);
		RadioButton kmRb = findViewById(R.id.settings_rb_km);
		// Any stored distance unit other than "km" checks the mile button.
		if (SettingsStore.getUnitDistance(this).equals("km")) {
			kmRb.setChecked(true);
		} else {
			mileRb.setChecked(true);
		}

		distanceRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (checkedId == R.id.settings_rb_mile)
				{
					SettingsStore.setUnitDistance(SettingActivity.this, "mile");
				}
				else if (checkedId == R.id.settings_rb_km)
				{
					SettingsStore.setUnitDistance(SettingActivity.this, "km");
				}
			}
		});


		RadioGroup heightRg = findViewById(R.id.settings_rg_height);
		RadioButton ftRb = findViewById(R.id.settings_rb_ft);
		RadioButton cmRb = findViewById(R.id.settings_rb_cm);
		RadioButton inchRb = findViewById(R.id.settings_rb_inch);
		heightEdit = findViewById(R.id.settings_edt_height);
		// Converts stored centimetres for display, rounded to two places: 170 cm times 0.032808 is
		// 5.57736, times 100 rounds to 558, giving 5.58 ft. A stored value that fails to parse
		// leaves the box as laid out, and a unit matching none of the three checks no button.
		if (SettingsStore.getUnitHeight(this).equals("ft")) {
			ftRb.setChecked(true);
			try {
				double temp = Math.round(Double.parseDouble(SettingsStore.getHeight(this)) * 0.032808 * 100);
				temp = temp / 100;
				heightEdit.setText(String.valueOf(temp));
			} catch (Exception e) {}

		} else if (SettingsStore.getUnitHeight(this).equals("cm")) {
			cmRb.setChecked(true);
			heightEdit.setText(SettingsStore.getHeight(this));
		} else if (SettingsStore.getUnitHeight(this).equals("inch")) {
			inchRb.setChecked(true);
			try {
				// Same rounding in inches: 170 cm times 0.393701 is 66.92917, shown as 66.93.
				double temp = Math.round(Double.parseDouble(SettingsStore.getHeight(this)) * 0.393701 * 100);
				temp = temp / 100;
				heightEdit.setText(String.valueOf(temp));
			} catch (Exception e) {}

		}

		// Attached after the initial fill, so that fill is not converted and saved back.
		heightEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				try {
					String heightTemp = heightEdit.getText().toString();
					// Keep only the first decimal point
					if(heightTemp.contains(".")) {
						// For example, "1.2.3" splits after the first point into "1." and "2.3",
						// whose points are dropped, giving "1.23". The setText call fires this
						// watcher again, and the cursor is moved to the end.
						int index = heightTemp.indexOf(".");
						if(heightTemp.substring(index+1).contains(".")) {
							String firstTemp = heightTemp.substring(0, index+1);
							String secondTemp = heightTemp.substring(index+1).replace(".", "");
							heightEdit.setText(firstTemp + secondTemp);
							heightEdit.setSelection((firstTemp + secondTemp).length());
						}
					}
					// Re-read because the box may just have been rewritten above.
					heightTemp = heightEdit.getText().toString();
					// Empty text saves 0.0. A lone "." fails Double.parseDouble and is only
					// logged, so the stored height is left unchanged.
					if (heightTemp == null || heightTemp.length() == 0)	heightTemp = "0";

					// Converts back to centimetres with two decimals: 5.5 ft times 30.48 is
					// 167.64. Any unit other than ft or cm is treated as inches, so 66 in times
					// 2.54 also gives 167.64.
					if (SettingsStore.getUnitHeight(SettingActivity.this).equals("ft")) {
						double temp = Math.round(Double.parseDouble(heightTemp) * 30.48 * 100) / 100.0;
						SettingsStore.setHeight(SettingActivity.this, String.valueOf(temp));
					} else if (SettingsStore.getUnitHeight(SettingActivity.this).equals("cm")) {
						double temp = Math.round(Double.parseDouble(heightTemp) * 100) / 100.0;
						SettingsStore.setHeight(SettingActivity.this, String.valueOf(temp));
					} else {
						double temp = Math.round(Double.parseDouble(heightTemp) * 2.54 * 100) / 100.0;
						SettingsStore.setHeight(SettingActivity.this, String.valueOf(temp));
					}
				} catch (Exception e) {
					AppUtils.logError("[onTextChanged]HEIGHT Exception = " + e);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		heightRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (checkedId == R.id.settings_rb_ft)
				{
					// The unit is saved before setText because setText fires the height watcher,
					// which reads the stored unit to convert the shown value back to centimetres
					// and save it.
					SettingsStore.setUnitHeight(SettingActivity.this, "ft");
					try {
						double temp = Math.round(Double.parseDouble(SettingsStore.getHeight(SettingActivity.this)) * 0.032808 * 100);
						temp = temp / 100;
						heightEdit.setText(String.valueOf(temp));
					} catch (Exception e) {}
				}
				else if (checkedId == R.id.settings_rb_cm)
				{
					// In centimetres the stored string is shown as is, with no conversion.
					SettingsStore.setUnitHeight(SettingActivity.this, "cm");
					heightEdit.setText(SettingsStore.getHeight(SettingActivity.this));
				}
				else if (checkedId == R.id.settings_rb_inch)
				{
					SettingsStore.setUnitHeight(SettingActivity.this, "inch");
					try {
						double temp = Math.round(Double.parseDouble(SettingsStore.getHeight(SettingActivity.this)) * 0.393701 * 100);
						temp = temp / 100;
						heightEdit.setText(String.valueOf(temp));
					} catch (Exception e) {}
				}
			}
		});


		RadioGroup weightRg = findViewById(R.id.settings_rg_weight);
		RadioButton lbRb = findViewById(R.id.settings_rb_lb);
		RadioButton kgRb = findViewById(R.id.settings_rb_kg);
		weightEdit = findViewById(R.id.settings_edt_weight);
		// Any unit other than "lb" shows kilograms. 70 kg times 2.204623 is 154.32361, shown as
		// 154.32 lb after rounding to two places.
		if (SettingsStore.getUnitWeight(this).equals("lb")) {
			lbRb.setChecked(true);
			try {
				double temp = Math.round(Double.parseDouble(SettingsStore.getWeight(this)) * 2.204623 * 100);
				temp = temp / 100;
				weightEdit.setText(String.valueOf(temp));
			} catch (Exception e) {}

		} else {
			kgRb.setChecked(true);
			weightEdit.setText(SettingsStore.getWeight(this));
		}

		// Uses the same decimal-point cleanup and empty-text handling as the height watcher.
		weightEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				try {
					String weightTemp = weightEdit.getText().toString();
					// Keep only the first decimal point
					if(weightTemp.contains(".")) {
						int index = weightTemp.indexOf(".");
						if(weightTemp.substring(index+1).contains(".")) {
							String firstTemp = weightTemp.substring(0, index+1);
							String secondTemp = weightTemp.substring(index+1).replace(".", "");
							weightEdit.setText(firstTemp + secondTemp);
							weightEdit.setSelection((firstTemp + secondTemp).length());
						}
					}
					weightTemp = weightEdit.getText().toString();
					if (weightTemp == null || weightTemp.length() == 0)	weightTemp = "0";

					// Pounds convert back to kilograms: 154 lb times 0.453592 is 69.853168, saved
					// as 69.85. Any other unit saves the typed number rounded to two places.
					if (SettingsStore.getUnitWeight(SettingActivity.this).equals("lb")) {
						double temp = Math.round(Double.parseDouble(weightTemp) * 0.453592 * 100) / 100.0;
						SettingsStore.setWeight(SettingActivity.this, String.valueOf(temp));
					} else {
						double temp = Math.round(Double.parseDouble(weightTemp) * 100) / 100.0;
						SettingsStore.setWeight(SettingActivity.this, String.valueOf(temp));
					}
				} catch (Exception e) {
					AppUtils.logError("[onTextChanged]WEIGHT Exception = " + e);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		weightRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (checkedId == R.id.settings_rb_lb)
				{
					// The unit is saved first so the weight watcher, fired by setText, reads "lb"
					// when it converts back.
					SettingsStore.setUnitWeight(SettingActivity.this, "lb");
					try {
						double temp = Math.round(Double.parseDouble(SettingsStore.getWeight(SettingActivity.this)) * 2.204623 * 100);
						temp = temp / 100;
						weightEdit.setText(String.valueOf(temp));
					} catch (Exception e) {}
				}
				else if (checkedId == R.id.settings_rb_kg)
				{
					SettingsStore.setUnitWeight(SettingActivity.this, "kg");
					weightEdit.setText(SettingsStore.getWeight(SettingActivity.this));
				}
			}
		});


		RadioGroup strideRg = findViewById(R.id.settings_rg_stride);
		RadioButton strideFtRb = findViewById(R.id.settings_rb_strideft);
		RadioButton strideCmRb = findViewById(R.id.settings_rb_stridecm);
		RadioButton strideInchRb = findViewById(R.id.settings_rb_strideinch);
		strideEdit = findViewById(R.id.settings_edt_stride);
		// Stride uses the same centimetre storage and factors as height: a stored 70 cm shows as
		// 2.3 ft or 27.56 inches.
		if (SettingsStore.getUnitStride(this).equals("ft")) {
			strideFtRb.setChecked(true);
			try {
				double temp = Math.round(Double.parseDouble(SettingsStore.getStride(this)) * 0.032808 * 100);
				temp = temp / 100;
				strideEdit.setText(String.valueOf(temp));
			} catch (Exception e) {}

		} else if (SettingsStore.getUnitStride(this).equals("cm")) {
			strideCmRb.setChecked(true);
			strideEdit.setText(SettingsStore.getStride(this));
		} else if (SettingsStore.getUnitStride(this).equals("inch")) {
			strideInchRb.setChecked(true);
			try {
				double temp = Math.round(Double.parseDouble(SettingsStore.getStride(this)) * 0.393701 * 100);
				temp = temp / 100;
				strideEdit.setText(String.valueOf(temp));
			} catch (Exception e) {}

		}

		// Mirrors the height watcher but writes the stride. Units other than ft or cm are treated
		// as inches.
		strideEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				try {
					String strideTemp = strideEdit.getText().toString();
					// Keep only the first decimal point
					if(strideTemp.contains(".")) {
						int index = strideTemp.indexOf(".");
						if(strideTemp.substring(index+1).contains(".")) {
							String firstTemp = strideTemp.substring(0, index+1);
							String secondTemp = strideTemp.substring(index+1).replace(".", "");
							strideEdit.setText(firstTemp + secondTemp);
							strideEdit.setSelection((firstTemp + secondTemp).length());
						}
					}
					strideTemp = strideEdit.getText().toString();
					if (strideTemp == null || strideTemp.length() == 0)	strideTemp = "0";

					if (SettingsStore.getUnitStride(SettingActivity.this).equals("ft")) {
						double temp = Math.round(Double.parseDouble(strideTemp) * 30.48 * 100) / 100.0;
						SettingsStore.setStride(SettingActivity.this, String.valueOf(temp));
					} else if (SettingsStore.getUnitStride(SettingActivity.this).equals("cm")) {
						double temp = Math.round(Double.parseDouble(strideTemp) * 100) / 100.0;
						SettingsStore.setStride(SettingActivity.this, String.valueOf(temp));
					} else {
						double temp = Math.round(Double.parseDouble(strideTemp) * 2.54 * 100) / 100.0;
						SettingsStore.setStride(SettingActivity.this, String.valueOf(temp));
					}
				} catch (Exception e) {
					AppUtils.logError("[onTextChanged]STRIDE Exception = " + e);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		strideRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (checkedId == R.id.settings_rb_strideft)
				{
					// The unit is stored before setText for the same reason as in the height radio
					// listener.
					SettingsStore.setUnitStride(SettingActivity.this, "ft");
					try {
						double temp = Math.round(Double.parseDouble(SettingsStore.getStride(SettingActivity.this)) * 0.032808 * 100);
						temp = temp / 100;
						strideEdit.setText(String.valueOf(temp));
					} catch (Exception e) {}
				}
				else if (checkedId == R.id.settings_rb_stridecm)
				{
					SettingsStore.setUnitStride(SettingActivity.this, "cm");
					strideEdit.setText(SettingsStore.getStride(SettingActivity.this));
				}
				else if (checkedId == R.id.settings_rb_strideinch)
				{
					SettingsStore.setUnitStride(SettingActivity.this, "inch");
					try {
						double temp = Math.round(Double.parseDouble(SettingsStore.getStride(SettingActivity.this)) * 0.393701 * 100);
						temp = temp / 100;
						strideEdit.setText(String.valueOf(temp));
					} catch (Exception e) {}
				}
			}
		});


		speakCheckBox = findViewById(R.id.settings_cb_speak);
		// The checkbox and the switch are set before their listeners are attached, so the initial
		// state is not written back.
		speakCheckBox.setChecked(SettingsStore.isSpeak(this));
		speakCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SettingsStore.setSpeak(SettingActivity.this, isChecked);
			}
		});

		notificationSwitch = findViewById(R.id.settings_sc_notification);
		notificationSwitch.setChecked(SettingsStore.isGoalNotification(this));
		notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SettingsStore.setGoalNotification(SettingActivity.this, isChecked);
			}
		});




		// Only the seven values 5 to 35, in steps of 5, have labels. Any other stored value leaves
		// the label empty.
		float sensitivity = SettingsStore.getSensitivity(this);
		String sensitivityString = "";
		if (sensitivity == 5)
		{
			sensitivityString = getString(R.string.settings_veryhigh);
		}
		else if (sensitivity == 10)
		{
			sensitivityString = getString(R.string.settings_high);
		}
		else if (sensitivity == 15)
		{
			sensitivityString = getString(R.string.settings_slightlyhigher);
		}
		else if (sensitivity == 20)
		{
			sensitivityString = getString(R.string.settings_medium);
		}
		else if (sensitivity == 25)
		{
			sensitivityString = getString(R.string.settings_slightlylower);
		}
		else if (sensitivity == 30)
		{
			sensitivityString = getString(R.string.settings_low);
		}
		else if (sensitivity == 35)
		{
			sensitivityString = getString(R.string.settings_verylow);
		}

		sensitivityText = findViewById(R.id.settings_tv_sensitivity);
		sensitivityText.setText(sensitivityString);




		// Only "walk" and "run" get a label; any other stored type leaves it empty.
		String exerciseTypeString = "";
		String exerciseType = SettingsStore.getExerciseType(this);
		if (exerciseType.equals("walk")) {
			exerciseTypeString = getString(R.string.settings_walk);
		}
		else if (exerciseType.equals("run"))
		{
			exerciseTypeString = getString(R.string.settings_run);
		}

		exerciseTypeText = findViewById(R.id.settings_tv_exercisetype);
		exerciseTypeText.setText(exerciseTypeString);


		themeText = findViewById(R.id.settings_tv_theme);
		int theme = SettingsStore.getTheme(this);
		// Theme 2 is labelled only above API level P, matching the dialog, which offers that third
		// row only there. Other values leave the label as laid out.
		if (theme == 0) {
			themeText.setText(R.string.settings_theme_light);
		} else if (theme == 1) {
			themeText.setText(R.string.settings_theme_night);
		} else if (theme == 2 && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			themeText.setText(R.string.settings_theme_system_default);
		}

		versionText = findViewById(R.id.settings_tv_version);
		versionText.setText(AppUtils.getVersionName(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up arrow enabled in onCreate closes this screen.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches on the ids of the four rows registered in onCreate.
		if (v.getId() == R.id.settings_rl_sensitivity)
		{
			showSensitivityDialog();
		}
		else if (v.getId() == R.id.settings_rl_exercisetype)
		{
			showExerciseTypeDialog();
		}
		else if (v.getId() == R.id.settings_rl_theme)
		{
			showThemeDialog();
		}
		else if (v.getId() == R.id.settings_rl_policy)
		{
			// Opens the privacy policy page with an ACTION_VIEW intent. Any failure to start it,
			// such as no app handling the link, is ignored.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-host.example/privacy_policy.html"));
				startActivity(intent);
			} catch (Exception e) { }
		}
	}

	/**
	 * Maps a dialog row index to its stored sensitivity and label: row 0 is 5, and each next row
	 * adds 5, up to row 6 at 35. An index outside 0 to 6 stores 20 with an empty label. Called
	 * from SensitivityClickListener.
	 */
	private void setSensitivity(int which)
	{
		float sensitivity = 20;
		String sensitivityString = "";

		if (which == 0)
		{
			sensitivity = 5;
			sensitivityString = getString(R.string.settings_veryhigh);
		}
		else if (which == 1)
		{
			sensitivity = 10;
			sensitivityString = getString(R.string.settings_high);
		}
		else if (which == 2)
		{
			sensitivity = 15;
			sensitivityString = getString(R.string.settings_slightlyhigher);
		}
		else if (which == 3)
		{
			sensitivity = 20;
			sensitivityString = getString(R.string.settings_medium);
		}
		else if (which == 4)
		{
			sensitivity = 25;
			sensitivityString = getString(R.string.settings_slightlylower);
		}
		else if (which == 5)
		{
			sensitivity = 30;
			sensitivityString = getString(R.string.settings_low);
		}
		else if (which == 6)
		{
			sensitivity = 35;
			sensitivityString = getString(R.string.settings_verylow);
		}

		SettingsStore.setSensitivity(SettingActivity.this, sensitivity);
		sensitivityText.setText(sensitivityString);
	}

	/**
	 * Builds the dialog only when no fragment with this tag is attached, so a second tap while one
	 * is present does nothing.
	 */
	private void showExerciseTypeDialog()
	{
		SingleChoiceDialog dialog = (SingleChoiceDialog) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_EXERCISETYPE");
		if (dialog == null)
		{
			ArrayList<String> items = new ArrayList<String>();
			items.add(getString(R.string.settings_walk));
			items.add(getString(R.string.settings_run));

			String[] data = items.toArray(new String[items.size()]);

			// Row indexes match saveExerciseType: walk is 0 and run is 1. An unknown type
			// preselects row 0.
			int checkedValue = 0;
			String exerciseType = SettingsStore.getExerciseType(this);
			if ("walk".equals(exerciseType)){
				checkedValue = 0;
			} else if ("run".equals(exerciseType)) {
				checkedValue = 1;
			}
			dialog = SingleChoiceDialog.newInstance(R.string.settings_exercisetype, data, checkedValue);
			dialog.setListener(new ExerciseTypeClickListener(this));
			dialog.show(getSupportFragmentManager(), "TAG_DIALOG_EXERCISETYPE");
		}
	}

	/**
	 * Static and holding only a WeakReference, so the dialog's listener keeps no strong reference
	 * to the activity. If the activity is gone, the choice is dropped but the dialog still closes.
	 */
	private static class ExerciseTypeClickListener implements DialogInterface.OnClickListener
	{
		WeakReference<SettingActivity> activityRef;

		ExerciseTypeClickListener(SettingActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			SettingActivity activity = activityRef.get();
			if (activity != null)
			{
				activity.saveExerciseType(which);
			}
			dialog.dismiss();
		}
	}

	private void showSensitivityDialog()
	{
		SingleChoiceDialog dialog = (SingleChoiceDialog) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_SENSITIVITY");
		if (dialog == null)
		{
			// The seven rows are ordered so each row index matches the value setSensitivity stores
			// for it.
			ArrayList<String> items = new ArrayList<String>();
			items.add(getString(R.string.settings_veryhigh));
			items.add(getString(R.string.settings_high));
			items.add(getString(R.string.settings_slightlyhigher));
			items.add(getString(R.string.settings_medium));
			items.add(getString(R.string.settings_slightlylower));
			items.add(getString(R.string.settings_low));
			items.add(getString(R.string.settings_verylow));

			String[] data = items.toArray(new String[items.size()]);

			// Inverse of setSensitivity: 5 maps to row 0 and 35 to row 6. An unmatched value
			// preselects row 0.
			int checkedValue = 0;
			float sensitivity = SettingsStore.getSensitivity(this);
			if (sensitivity == 5)
			{
				checkedValue = 0;
			}
			else if (sensitivity == 10)
			{
				checkedValue = 1;
			}
			else if (sensitivity == 15)
			{
				checkedValue = 2;
			}
			else if (sensitivity == 20)
			{
				checkedValue = 3;
			}
			else if (sensitivity == 25)
			{
				checkedValue = 4;
			}
			else if (sensitivity == 30)
			{
				checkedValue = 5;
			}
			else if (sensitivity == 35)
			{
				checkedValue = 6;
			}
			dialog = SingleChoiceDialog.newInstance(R.string.settings_sensitivity, data, checkedValue);
			dialog.setListener(new SensitivityClickListener(this));
			dialog.show(getSupportFragmentManager(), "TAG_DIALOG_SENSITIVITY");
		}
	}

	/**
	 * Same WeakReference pattern as ExerciseTypeClickListener, forwarding the row index to
	 * setSensitivity.
	 */
	private static class SensitivityClickListener implements DialogInterface.OnClickListener
	{
		WeakReference<SettingActivity> activityRef;

		SensitivityClickListener(SettingActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			SettingActivity activity = activityRef.get();
			if (activity != null)
			{
				activity.setSensitivity(which);
			}
			dialog.dismiss();
		}
	}

	/**
	 * Row 0 stores "walk" and row 1 stores "run". Any other index stores an empty type and clears
	 * the label.
	 */
	private void saveExerciseType(int which)
	{
		String exerciseType = "";
		String exerciseTypeStr = "";

		if (which == 0)
		{
			exerciseType = "walk";
			exerciseTypeStr = getString(R.string.settings_walk);
		}
		else if (which == 1)
		{
			exerciseType = "run";
			exerciseTypeStr = getString(R.string.settings_run);
		}

		SettingsStore.setExerciseType(SettingActivity.this, exerciseType);
		exerciseTypeText.setText(exerciseTypeStr);
	}

	private void showThemeDialog()
	{
		SingleChoiceDialog dialog = (SingleChoiceDialog) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_THEME_SELECTION");
		if (dialog == null)
		{
			String[] items;
			// The system-default row is offered only above API level P, so older devices see two
			// rows.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				items = new String[]{
						getString(R.string.settings_theme_light),
						getString(R.string.settings_theme_night),
						getString(R.string.settings_theme_system_default)
				};
			} else {
				items = new String[]{
						getString(R.string.settings_theme_light),
						getString(R.string.settings_theme_night)
				};
			}
			// The stored theme is used directly as the checked row, which relies on rows 0, 1 and
			// 2 being light, night and system default.
			dialog = SingleChoiceDialog.newInstance(R.string.settings_theme, items, SettingsStore.getTheme(this));
			dialog.setListener(new ThemeClickListener(this));
			dialog.show(getSupportFragmentManager(), "TAG_DIALOG_THEME_SELECTION");
		}
	}

	private static class ThemeClickListener implements DialogInterface.OnClickListener
	{
		WeakReference<SettingActivity> activityRef;

		ThemeClickListener(SettingActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Dismisses before applying the theme, unlike the other two listeners, which dismiss
			// after saving.
			dialog.dismiss();

			SettingActivity activity = activityRef.get();
			if (activity != null)
			{
				activity.applyTheme(which);
			}
		}
	}

	/**
	 * Saves the chosen index, passes it to AppUtils.setNightMode, then updates the label. Index 2
	 * changes the label only above API level P, although it is still saved and passed on.
	 */
	private void applyTheme(int select)
	{
		SettingsStore.setTheme(this, select);
		AppUtils.setNightMode(select);
		if (select == 0) {
			themeText.setText(R.string.settings_theme_light);
		} else if (select == 1) {
			themeText.setText(R.string.settings_theme_night);
		} else if (select == 2) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				themeText.setText(R.string.settings_theme_system_default);
			}
		}
	}
}
