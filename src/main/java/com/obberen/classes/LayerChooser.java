/*
 * Overlay for choosing the GoogleMap type and the traffic layer. showLayerChooser inflates the
 * overlay into the activity's root ConstraintLayout, checks the radio button tagged with the
 * current map type, and wires listeners that apply each change to the map and store it through the
 * Settings preferences editor; readParameters restores those values. hideLayerChooser fades the
 * controls out, then removes and drops the overlay, so the next show inflates it again.
 */
package com.obberen.classes;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obberen.R;
import com.google.android.gms.maps.GoogleMap;

public class LayerChooser
{
	private View layersOverlayView;
	private GoogleMap map;
	/**
	 * Set on show and cleared as soon as hiding starts, so a second hide call during the fade does
	 * nothing.
	 */
	private boolean isVisible;

	public boolean isVisible()
	{
		return isVisible;
	}

	public void showLayerChooser(Activity activity, MapHelper mapHelper)
	{
		isVisible = true;

		map = mapHelper.getMap();

		// An overlay not yet removed is reused; after a finished hide the field is null and a new
		// one is inflated.
		if (layersOverlayView ==null)
		{
			ConstraintLayout constraintLayout = activity.findViewById(R.id.root);
			LayoutInflater li = activity.getLayoutInflater();

			ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,ConstraintLayout.LayoutParams.MATCH_PARENT);

			layersOverlayView = li.inflate(R.layout.overlay_layers,null);
			layersOverlayView.setLayoutParams(layoutParams);
			constraintLayout.addView(layersOverlayView);

			// A tap on the overlay itself closes the chooser.
			layersOverlayView.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { hideLayerChooser(); }  });
		}

		// The tags hold GoogleMap type constants, which the change listener reads back as the type
		// to apply.
		layersOverlayView.findViewById(R.id.layer_type_a).setTag(GoogleMap.MAP_TYPE_NORMAL);
		layersOverlayView.findViewById(R.id.layer_type_b).setTag(GoogleMap.MAP_TYPE_SATELLITE);
		layersOverlayView.findViewById(R.id.layer_type_c).setTag(GoogleMap.MAP_TYPE_HYBRID);
		layersOverlayView.findViewById(R.id.layer_type_d).setTag(GoogleMap.MAP_TYPE_TERRAIN);

		// set the corresponding layer as checked
		int map_type = map.getMapType();
		// The autoboxed type is matched to the tags with equals; a type with no button, such as
		// MAP_TYPE_NONE, finds nothing, and no button is checked.
		RadioButton radioButton = layersOverlayView.findViewWithTag(map_type);
		if (radioButton!=null)
			radioButton.setChecked(true);

		// apply and store the settings when changed
		RadioGroup radio_group = layersOverlayView.findViewById(R.id.layer_types_group);
		// The listener is attached after the initial check, so restoring the current type does not
		// trigger a save.
		radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checked_id)
			{
				View rb = radio_group.findViewById(checked_id);
				int map_type = (int) rb.getTag();
				LayerChooser.this.map.setMapType(map_type);
				saveParameters();
			}
		});

		// As with the radio group, setChecked runs before the listener is attached, so the initial
		// state is not saved.
		CheckBox checkBox_trafficLayer = layersOverlayView.findViewById(R.id.checkBox_overlay_traffic);
		checkBox_trafficLayer.setChecked(map.isTrafficEnabled());
		checkBox_trafficLayer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				map.setTrafficEnabled(isChecked);
				saveParameters();
			}
		});

		// fade in
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		// The controls slide down 20 pixels into place while fading in over 400 ms; fillAfter
		// keeps the end state.
		TranslateAnimation translate = new TranslateAnimation(0,0,-20,0);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new DecelerateInterpolator());
		animationSet.setDuration(400);
		animationSet.addAnimation(alpha);
		animationSet.addAnimation(translate);
		animationSet.setFillAfter(true);

		layersOverlayView.findViewById(R.id.layer_controls).startAnimation(animationSet);
	}

	static void readParameters(SharedPreferences preferences, GoogleMap map)
	{
		// Without saved values the map is normal with no traffic; these keys must match the ones
		// saveParameters writes.
		int map_type = preferences.getInt("layer_map_type", GoogleMap.MAP_TYPE_NORMAL);
		boolean traffic_enabled = preferences.getBoolean("overlay_traffic", false);

		map.setMapType(map_type);
		map.setTrafficEnabled(traffic_enabled);
	}

	private void saveParameters()
	{
		SharedPreferences.Editor sharedPreferencesEditor = Settings.getInitializedInstance().getSharedPreferencesEditor();

		// Both values are read back from the map, so what is stored is what the map now shows.
		sharedPreferencesEditor.putInt("layer_map_type", map.getMapType());
		sharedPreferencesEditor.putBoolean("overlay_traffic", map.isTrafficEnabled());

		sharedPreferencesEditor.apply();
	}

	public void hideLayerChooser()
	{
		// hide
		if (!isVisible)
			return;

		isVisible = false;

		// fade out
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		// The reverse of the show animation: fades out while moving up 20 pixels.
		TranslateAnimation translate = new TranslateAnimation(0,0,0,-20);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new DecelerateInterpolator());
		animationSet.setDuration(400);
		animationSet.addAnimation(alpha);
		animationSet.addAnimation(translate);
		animationSet.setFillAfter(true);
		animationSet.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// The view is removed only after the fade ends, and the field is then cleared for
				// the next show.
				layersOverlayView.setVisibility(View.GONE);
				((ViewGroup)layersOverlayView.getParent()).removeView(layersOverlayView);
				layersOverlayView = null;
			}
		});

		layersOverlayView.findViewById(R.id.layer_controls).startAnimation(animationSet);
	}

}
