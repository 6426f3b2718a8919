package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

/**
 * An activity that displays a google map
 */
public class FullscreenMapView extends FragmentActivity
	{
	Intent intent;
	private double latitude;
	private double longitude;
	private String placeName = "";
	private String placeAddress = "";
	private boolean showPin;
	private boolean isInteractive;
	/**
	 * 1 selects satellite in setUpMap, so a JSON without mapType shows satellite imagery.
	 */
	private int mapType = 1;

	// This is the object that contains all the map parameters information; empty without the
	// JSON_STRING extra, so the defaults below hold.
	private JsonObject objectJson = new JsonObject();
	private GoogleMap mMap;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must precede setContentView further down; requesting a window feature after content is
		// added throws.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
		ActionBar actionBar = getActionBar();
		Bitmap appIcon = null;
		// get the application logo for the action bar
		String resPath = SupportUtilities.getActionBarLogo();
		// Falls back to the bundled logo when no logo path is configured or the file does not
		// exist.
		if (resPath != null && !resPath.isEmpty() && FileHelper.fileExists(resPath))
			{
			appIcon = BitmapFactory.decodeFile(resPath);
			}
		else
			{
			appIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_logo);
			}
		Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.interface_grey));

		if (actionBar != null)
			{
			actionBar.show();
			actionBar.setLogo(new BitmapDrawable(getResources(), appIcon));
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setBackgroundDrawable(colorDrawable);
			}
		intent = getIntent();
		// get the JSON information from the parent , which is sent down in the intent and parse it back into a
		// JsonObject
		if (intent.hasExtra("JSON_STRING"))
			{
			String jsonString = intent.getStringExtra("JSON_STRING");
			JsonParser parser = new JsonParser();
			objectJson = (JsonObject)parser.parse(jsonString);
			}
		// Each key is read only when present and not JSON null. Otherwise the field keeps its
		// initial value: 0.0 coordinates, empty strings, false flags and map type 1.
		if (objectJson.get("latitude") != null && !objectJson.get("latitude").isJsonNull())
			{
			latitude = objectJson.get("latitude").getAsDouble();
			}
		if (objectJson.get("longitude") != null && !objectJson.get("longitude").isJsonNull())
			{
			longitude = objectJson.get("longitude").getAsDouble();
			}
		if (objectJson.get("placeName") != null && !objectJson.get("placeName").isJsonNull())
			{
			placeName = objectJson.get("placeName").getAsString();
			}
		if (objectJson.get("placeAddress") != null && !objectJson.get("placeAddress").isJsonNull())
			{
			placeAddress = objectJson.get("placeAddress").getAsString();
			}
		if (objectJson.get("isInteractive") != null && !objectJson.get("isInteractive").isJsonNull())
			{
			// Flags arrive as integers; any nonzero value counts as true.
			isInteractive = objectJson.get("isInteractive").getAsInt() != 0;
			}
		if (objectJson.get("showPin") != null && !objectJson.get("showPin").isJsonNull())
			{
			showPin = objectJson.get("showPin").getAsInt() != 0;
			}
		if (objectJson.get("mapType") != null && !objectJson.get("mapType").isJsonNull())
			{
			mapType = objectJson.get("mapType").getAsInt();
			}
		setContentView(R.layout.map_layout);
		setUpMapIfNeeded();
		}

	@Override
	protected void onResume()
		{
		super.onResume();
		// Retries setup when the map was not available in onCreate. Once mMap is set, setUpMap is
		// not repeated.
		setUpMapIfNeeded();
		}

	/**
	 * Sets up the map if it is ready to (it isn't null)
	 */
	private void setUpMapIfNeeded()
		{ // Check if we were successful in obtaining the map.
		if (mMap == null)
			{
			// getMap can return null while the map is not ready, hence the check below and the
			// retry from onResume.
			mMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// redraw the map at the current position
			if (mMap != null)
				{
				setUpMap();
				}
			}
		}

	/**
	 * Centers the camera on the given position, optionally adds a marker there, and applies the map type and
	 * gesture settings.
	 * <p/>
	 * This should only be called once and when we are sure that {@link #mMap} is not null.
	 */
	private void setUpMap()
		{
		// create camera position to center on the lat and long passed in the json
		CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude))
				.zoom(15f).build();
		CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cameraPosition);

		if (showPin)
			{
			MarkerOptions mo = new MarkerOptions();
			mo.position(new LatLng(latitude, longitude));
			if (placeName != null)
				{
				mo.title(placeName);
				}
			if (placeAddress != null)
				{
				mo.snippet(placeAddress);
				}
			Marker theMarker = mMap.addMarker(mo);
			// Opens the title and address bubble without waiting for a tap.
			theMarker.showInfoWindow();
			}
		// 0 is normal, 1 satellite and 2 hybrid; any other value falls back to normal.
		switch (mapType)
			{
		case 0:
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		case 1:
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			break;
		case 2:
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			break;
		default:
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
			}
		mMap.moveCamera(cu);
		// Gestures are switched all on or all off together. With isInteractive false, its default,
		// the map cannot be panned or zoomed.
		mMap.getUiSettings().setAllGesturesEnabled(isInteractive);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		switch (item.getItemId())
			{
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
			}
		}
	}
