/*
 * Shows a weather forecast for one marker. onCreate resolves the marker from the "markerID" intent
 * extra, binds the views and hides the whole layout. Each onResume fetches weather for the
 * marker's coordinates through PlacesAPI.getWeather behind a blocking progress HUD and, on
 * success, stores the response in weatherData and calls setup. setup fills in the current
 * conditions and rebuilds eight daily rows from the response's "currently", "hourly" and "daily"
 * objects. onResume relies on onCreate having found a marker.
 */
package com.alvavik.searchforsites.searchforsites;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.maps.model.LatLng;
import com.alvavik.searchforsites.searchforsites.Database.Marker;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherActivity extends AppCompatActivity {
    /**
     * Stays null when the intent carries no markerID, yet onResume calls
     * marker.getLocationLatLng() without a check.
     */
    Marker marker = null;
    JSONObject weatherData = null;

    TextView summaryText;
    TextView forcastText;
    FlexboxLayout dayContainer;
    TextView currentSummaryText;
    TextView currentlyTemp;
    ImageView currentlyWeatherIcon;
    ImageView currentlyWindIcon;
    TextView currentlyWindSpeed;
    View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A boolean resource decides whether this screen is locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Setup the window
        setContentView(R.layout.weather_activity);
        setupActionBar();
        Utilities.setTitle(this, "Weather");

        // Get the activity intent
        Intent intent = getIntent();
        if (intent != null) {
            // The id arrives as a string and is parsed with Integer.parseInt, so a non-numeric
            // extra throws NumberFormatException here.
            String markerID = intent.getStringExtra("markerID");

            // Find marker
            if (markerID != null) {
                marker = MarkerDatabase.getMarkerWithPCID(Integer.parseInt(markerID));
            }
        }

        summaryText = findViewById(R.id.summaryText);
        forcastText = findViewById(R.id.forcastText);
        currentSummaryText = findViewById(R.id.currentlyText);
        currentlyWeatherIcon = findViewById(R.id.currentlyIcon);
        currentlyTemp = findViewById(R.id.currentlyTemperature);
        currentlyWindSpeed = findViewById(R.id.currentlyWindSpeedText);
        currentlyWindIcon = findViewById(R.id.currentlyWindSpeedIcon);
        dayContainer = findViewById(R.id.dayContainer);
        contentView = findViewById(android.R.id.content);

        // Hiding the root content frame hides the whole layout, toolbar included, until setup runs
        // after a successful fetch.
        contentView.setVisibility(View.GONE);
    }

    // This prevents the font size from being changed in the system
    @Override
    protected void attachBaseContext ( Context newBase){
        // Works on a copy, so the base context's own configuration object is left unchanged.
        // applyOverrideConfiguration must run before resources are first used, which is why it
        // happens here, ahead of onCreate.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        applyOverrideConfiguration(config);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen fetches the weather again and
        // rebuilds the rows. If the stored coordinates cannot be parsed, the request goes out for
        // 0,0.
        LatLng location = marker.getLocationLatLng();

        // The HUD cannot be cancelled and does not dismiss itself; only the completion handler
        // below closes it, whether the fetch succeeds or fails.
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Getting Weather")
                .setDetailsLabel("Contacting Server")
                .setMaxProgress(100)
                .setAutoDismiss(false)
                .setCancellable(false)
                .setSize(300,150)
                .show();
        new PlacesAPI.getWeather(this, location.latitude, location.longitude, new PlacesAPI.weatherCompletionHandler() {
            @Override
            public void complete(Boolean success, String message, JSONObject weatherData) {
                hud.dismiss();
                // On failure the HUD closes but the content stays hidden and no message is shown.
                if (success) {
                    WeatherActivity.this.weatherData = weatherData;
                    // Logs the whole response at error level with an empty tag.
                    Log.e("", weatherData.toString());
                    setup();
                }
            }
        }).execute();
    }

    /**
     * Reads fixed keys from weatherData; a missing key or a bad number throws, and the catch-all
     * at the end stops filling, leaving whatever was already set.
     */
    void setup(){
        contentView.setVisibility(View.VISIBLE);
        try {
            JSONObject hourly = weatherData.getJSONObject("hourly");
            JSONObject daily = weatherData.getJSONObject("daily");
            JSONObject currently = weatherData.getJSONObject("currently");

            JSONArray dailyDatas = daily.getJSONArray("data");

            String hourlySummary = hourly.getString("summary");
            if (hourlySummary != null)
                forcastText.setText(hourlySummary);

            double temperature = currently.getDouble("temperature");
            String windSpeed = currently.getString("windSpeed");
            String windBearing = currently.getString("windBearing");
            String currentSummary = currently.getString("summary");
            String currentIconName = currently.getString("icon");

            // The label is always °C and the value is printed as received, rounded to a whole
            // number: 12.6 shows as 13°C.
            currentlyTemp.setText(String.format("%.0f°C", temperature));

            // Get the icon for the current weather
            currentIconName = "weather_" + currentIconName.replace("-","_");
            int resID = getResources().getIdentifier(currentIconName, "drawable", getPackageName());
            if (resID != 0)
                Picasso.get().load(resID).into(currentlyWeatherIcon);

            currentSummaryText.setText(currentSummary);
            String descriptionWind = String.format("Windspeed\n%sm/s", windSpeed);;
            currentlyWindSpeed.setText(descriptionWind);

            // The bearing is read as degrees and rotates the wind arrow; a non-numeric value makes
            // parseFloat throw, and the catch-all swallows it.
            currentlyWindIcon.setRotation(Float.parseFloat(windBearing));

            String dailySummary = daily.getString("summary");
            summaryText.setText(dailySummary);

            // Show 8 days, in place of those an earlier resume showed
            dayContainer.removeAllViews();
            // Always asks for exactly eight entries. If the response has fewer, getJSONObject
            // throws at the first missing index, and only the rows added before it stay.
            for (int i = 0; i < 8; i++) {
                JSONObject day = dailyDatas.getJSONObject(i);

                View view = getLayoutInflater().inflate(R.layout.weather_activity_item, dayContainer, false);
                TextView dayDate = view.findViewById(R.id.dayDate);
                TextView dayCloudCover = view.findViewById(R.id.dayCloudCover);
                TextView daySummary = view.findViewById(R.id.daySummary);
                TextView dayTemps = view.findViewById(R.id.dayTemps);
                TextView daySunrise = view.findViewById(R.id.daySunrise);
                TextView daySunset = view.findViewById(R.id.daySunset);
                TextView dayWindSpeed = view.findViewById(R.id.dayWindSpeed);
                TextView dayDateTitle = view.findViewById(R.id.dayDate);
                ImageView dayWeatherIcon = view.findViewById(R.id.dayWeatherIcon);

                ImageView dayBearingImage = view.findViewById(R.id.dayBearingImage);
                ImageView dayExpandArrow = view.findViewById(R.id.dayExpandArrow);
                ExpandableLayout expandableInfo;

                // Sunrise and sunset are Unix timestamps in seconds, which is why they are
                // multiplied by 1000 for Date.
                int sunriseTime = day.getInt("sunriseTime");
                int sunsetTime = day.getInt("sunsetTime");
                int dayWindBearing = day.getInt("windBearing");

                // Set the text to the date
                Date date = new Date(sunriseTime * 1000L);
                // Formats in the device's default time zone and locale: full weekday name, short
                // month name, then day of month.
                SimpleDateFormat dayDateText = new SimpleDateFormat("EEEE, MMM d");
                dayDate.setText(dayDateText.format(date));

                // Read the wind speed
                String windSpeedText = day.getString("windSpeed");

                // Load the rest of the data
                String summary = day.getString("summary");
                double temperatureMin = day.getDouble("temperatureMin");
                double temperatureMax = day.getDouble("temperatureMax");
                // The response gives fractions from 0 to 1; multiplying by 100 turns 0.42 into 42
                // for the percent text.
                double cloudCover = day.getDouble("cloudCover") * 100;
                double rainChance = day.getDouble("precipProbability") * 100;;
                String iconName = day.getString("icon");

                // Get the icon for the weather for that day
                iconName = "weather_" + iconName.replace("-","_");
                resID = getResources().getIdentifier(iconName, "drawable", getPackageName());
                if (resID != 0) {
                    Picasso.get().load(resID).into(dayWeatherIcon);
                }

                // Fill in the views
                daySummary.setText(summary);
                String cloudCoverText = String.format("Cloud cover: %.0f%%.", cloudCover);
                // Rain is mentioned only when its probability is above zero; cloud 0.42 with rain
                // 0.3 gives "Cloud cover: 42%. Risk of rain: 30%". The %% in the format prints a
                // literal percent sign.
                if (rainChance > 0) {
                    cloudCoverText += String.format(" Risk of rain: %.0f%%", rainChance);
                }
                dayCloudCover.setText(cloudCoverText);
                dayTemps.setText(String.format("Min: %.0f°C  Max: %.0f°C", temperatureMin, temperatureMax));
                daySunrise.setText("Sunrise: " + Utilities.timeStampToTime(sunriseTime));
                daySunset.setText("Sunset: " + Utilities.timeStampToTime(sunsetTime));
                dayWindSpeed.setText(String.format("Window speed: %sms", windSpeedText));
                // Rotates the day's bearing image by the whole-degree wind bearing read with
                // getInt above.
                dayBearingImage.setRotation(dayWindBearing);

                // The click listener is attached only when the row layout has an expandable
                // section; tapping the arrow toggles that section open or closed.
                expandableInfo = view.findViewById(R.id.expandableInfo);
                if (expandableInfo != null) {
                    dayExpandArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            expandableInfo.toggle();
                        }
                    });
                }

                dayContainer.addView(view);
            }

        }
        catch (Exception e) {

        }
    }

    /**
     * Puts the layout's toolbar in place as the action bar; its navigation button finishes this
     * activity, returning to the previous screen.
     */
    private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // This ensures the navigation bar icon is working correctly
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
