/*
 * Shows the details of one map marker in a scrolling pane, and lets the user act on it.
 * onViewCreated binds every view and click listener. setMarker then fills the text, the icon lists
 * and a thumbnail from the Marker. After 700 ms it renders the reviews and, when online, fetches
 * contact data; refreshOfflineData turns that data into call, email, web and social buttons.
 * openHandler starts ImageAdapter.setMarkerID, which asks PlacesAPI for images and newer reviews,
 * saves unseen reviews through ReviewDatabase and repopulates the gallery. The fields marker,
 * offlineData and showErrorCount are shared by these paths, and listeners read them only when
 * clicked.
 */
package com.alvavik.searchforsites.searchforsites;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.alvavik.searchforsites.searchforsites.Database.Marker;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;
import com.alvavik.searchforsites.searchforsites.Database.Review;
import com.alvavik.searchforsites.searchforsites.Database.ReviewDatabase;

import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsFragment extends Fragment {

    /**
     * The marker currently displayed. setMarker replaces it, and every click listener reads it
     * when clicked, so all actions apply to the most recently shown marker rather than the one
     * shown when the listener was attached.
     */
    public Marker marker;
    TextView titleView;
    ImageView markerTypeImage;
    TextView descriptionView;
    TextView scoreView;
    TextView scoreText;
    TextView addressText;
    TextView locationText;
    TextView distanceText;
    LinearLayout closeButton;

    LinearLayout phonePane;
    LinearLayout openPane;
    LinearLayout emailPane;
    LinearLayout webSitePane;
    LinearLayout facebookPane;
    LinearLayout infoPane;
    LinearLayout tarrifPane;
    LinearLayout cautionPane;
    FlexboxLayout contactPane;
    LinearLayout contactPaneReplacement;
    LinearLayout facilitiesPane;
    FlexboxLayout facilitiesView;
    LinearLayout partnersPane;
    FlexboxLayout partnersView;
    LinearLayout locationPane;
    FlexboxLayout locationView;
    LinearLayout pitchTypePane;
    FlexboxLayout pitchTypeView;
    LinearLayout unitTypePane;
    FlexboxLayout unitTypeView;
    LinearLayout navigationPane;
    LinearLayout navigationOptions;
    ImageView navigationPaneArrow;

    LinearLayout detail2Button;
    LinearLayout weather2Button;
    LinearLayout call2Button;
    LinearLayout email2Button;
    LinearLayout web2Button;
    LinearLayout facebook2Button;

    ViewPager pager;
    TabLayout imageTabs;

    TextView openText;
    TextView phoneText;
    TextView emailText;
    TextView webSiteText;
    TextView facebookText;
    TextView infoText;
    TextView tarrifText;
    TextView cautionText;
    TextView satnavIDText;
    TextView pitchCount;
    TextView elevationText;
    ScrollView scrollView;

    ImageButton cameraButton;
    ImageButton addToListButton;
    ImageButton editSiteButton;
    ImageButton reviewButton;

    ImageView leftButton;
    ImageView rightButton;
    TextView listCount;

    LinearLayout maxLenFrame;
    TextView maxLenTextView;

    /**
     * Host activity used for dialogs, toasts, system services and pane control. It is never
     * assigned in this class, so it must be set from outside before onViewCreated's handlers or
     * setMarker run, or they throw NullPointerException.
     */
    MainActivity parent;
    ImageAdapter imageAdapter;

    SimpleRatingBar viewRating;
    SimpleRatingBar priceRating;
    SimpleRatingBar locationRating;
    SimpleRatingBar facilitiesRating;

    LinearLayout waitPrompt;
    ImageView spinner;

    /**
     * Contact JSON last passed to refreshOfflineData, or null when the fetch failed. The call,
     * email, web and social buttons read keys from it on click, which is why those buttons stay
     * hidden until refreshOfflineData finds the matching key.
     */
    JSONObject offlineData;

    LinearLayout reviewSummaryPane;
    TextView reviewSummaryDescription;
    TextView scoreLocation;
    TextView scorePrice;
    TextView scoreFacilities;
    FlexboxLayout reviewDetailsPane;

    /**
     * Counts failed image/review requests since the last setMarker, which resets it to 0. On the
     * first and second failures the retry pane is shown. From the third failure on, the retry pane
     * stays hidden and a toast asks the user to try later.
     */
    int showErrorCount = 0;

    /**
     * Inflates the detail layout and routes touches on its scroll view through a fling detector,
     * so a left-to-right swipe closes the pane. For example, start x=50 and end x=300, with 20 px
     * of vertical drift and velocityX=800, gives a rightward distance of 250 > 100 and a speed of
     * 800 > 100, so parent.detailsPane_Hide runs.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.detail_pane_content, container, false);
        GestureDetector gesture;
        gesture = new GestureDetector(
                this.getActivity(),
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        Log.i("infoFragment", "onFling has been called!");

                        try {
                            // A fling drifting more than 100 px vertically counts as a scroll, not
                            // a swipe, and is ignored so normal scrolling never closes the pane.
                            if (Math.abs(e1.getY() - e2.getY()) > 100) {
                                return false;
                            }

                            // right to left swipe
                            if(e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 100) {
                                Log.i("infoFragment", "Left");
                            }
                            else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 100) {
                                Log.i("infoFragment", "Right");
                                parent.detailsPane_Hide();
                            }

                        } catch (Exception e) {
                        }
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                });
        scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result is returned, so events it does not consume still reach the
                // scroll view's own scrolling.
                return gesture.onTouchEvent(event);
            }
        });

        return view;
    }

    /**
     * Binds every view field and attaches all click listeners. setMarker and openHandler
     * dereference these fields, so this must complete before either is called.
     */
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        waitPrompt = (LinearLayout) view.findViewById (R.id.waitPrompt);
        spinner = (ImageView) view.findViewById(R.id.promptSpinner);

        titleView = (TextView) view.findViewById(R.id.titleText);
        markerTypeImage = (ImageView) view.findViewById (R.id.markerTypeImage);
        descriptionView = (TextView) view.findViewById(R.id.descriptionText);
        scoreText = (TextView) view.findViewById(R.id.scoreText);
        addressText = (TextView) view.findViewById(R.id.addressText);
        locationText = (TextView) view.findViewById(R.id.locationText);
        distanceText = (TextView) view.findViewById(R.id.distanceText);
        phoneText = (TextView) view.findViewById(R.id.phoneText);
        openText = (TextView) view.findViewById(R.id.openText);
        emailText = (TextView) view.findViewById(R.id.emailText);
        webSiteText = (TextView) view.findViewById(R.id.webSiteText);
        infoText = (TextView) view.findViewById(R.id.infoText);
        tarrifText = (TextView) view.findViewById(R.id.tarrifText);
        cautionText = (TextView) view.findViewById(R.id.cautionText);
        facebookText = (TextView) view.findViewById(R.id.facebookText);
        satnavIDText = (TextView) view.findViewById(R.id.satnavIDText);

        maxLenFrame = (LinearLayout) view.findViewById(R.id.pitch_max_length);
        maxLenTextView = (TextView) view.findViewById(R.id.pitch_max_length_text);

        LinearLayout copyButton = (LinearLayout) view.findViewById(R.id.copyButton);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies whatever text locationText currently holds, so the clipboard gets the
                // coordinate format that setMarker chose from the coord_format preference.
                ClipboardManager clipboard = (ClipboardManager)parent.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("Location", locationText.getText().toString());
                    if (clip != null) {
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(parent, "Copied to Clipboard", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        ImageButton shareButton = (ImageButton) view.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager)parent.getSystemService(Context.CLIPBOARD_SERVICE);

                if (clipboard != null) {
                    // Builds a web link from the current marker's PCID at click time and puts it
                    // on the clipboard; the toast appears only when a clipboard service exists.
                    ClipData clip = ClipData.newPlainText("web site", "https://www.pitchfinder.example/marker.php?id=" + marker.getPCID());
                    if (clip != null) {
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(parent, "Link copied to clipboard", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        LinearLayout googleMapButton = (LinearLayout) view.findViewById(R.id.googleMapButton);
        googleMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LatLng posn = marker.getLocationLatLng();
                // Coordinates are appended as "lat,lng" to a maps search query; for example 51.5
                // and -0.12 give "...query=51.5,-0.12".
                String strGoogleMapsUrl = "https://www.google.com/maps/search/?api=1&query=" + posn.latitude + "," + posn.longitude;
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strGoogleMapsUrl));
                startActivity(i);
                Toast.makeText(parent, "Launching website", Toast.LENGTH_SHORT).show();
            }
        });

        // The resource ID is used exactly as it is declared in the layout.
        phonePane = (LinearLayout) view.findViewById(R.id.phontPane);
        openPane = (LinearLayout) view.findViewById(R.id.openPane);
        emailPane = (LinearLayout) view.findViewById(R.id.emailPane);
        webSitePane = (LinearLayout) view.findViewById(R.id.webSitePane);
        facebookPane = (LinearLayout) view.findViewById(R.id.facebookPane);
        infoPane = (LinearLayout) view.findViewById(R.id.infoPane);
        tarrifPane = (LinearLayout) view.findViewById(R.id.tarrifPane);
        cautionPane = (LinearLayout) view.findViewById(R.id.cautionPane);
        contactPane = (FlexboxLayout) view.findViewById(R.id.contactPane);

        contactPaneReplacement = (LinearLayout) view.findViewById(R.id.contactPaneReplacement);
        // Hidden at start; setMarkerID shows it as a retry control only after a failed request.
        contactPaneReplacement.setVisibility(View.GONE);

        facilitiesPane = (LinearLayout) view.findViewById(R.id.facilitiesPane);
        facilitiesView = (FlexboxLayout) view.findViewById(R.id.facilities_icons);
        partnersPane = (LinearLayout) view.findViewById(R.id.partnersPane);
        partnersView = (FlexboxLayout) view.findViewById(R.id.partners_icons);
        locationPane = (LinearLayout) view.findViewById(R.id.locationPane);
        locationView = (FlexboxLayout) view.findViewById(R.id.location_icons);
        elevationText = (TextView) view.findViewById(R.id.elevationText);
        pitchTypePane = (LinearLayout) view.findViewById(R.id.pitchTypePane);
        pitchTypeView = (FlexboxLayout) view.findViewById(R.id.pitch_icons);
        pitchCount = (TextView) view.findViewById(R.id.pitchCount);
        unitTypePane = (LinearLayout) view.findViewById(R.id.unitTypePane);
        unitTypeView = (FlexboxLayout) view.findViewById(R.id.unit_icons);

        navigationOptions = (LinearLayout) view.findViewById(R.id.navigationOptions);
        navigationPaneArrow = (ImageView) view.findViewById(R.id.navigationPaneArrow);
        navigationPane = (LinearLayout) view.findViewById(R.id.navigationPane);

        webSiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The website string is parsed as given, with no scheme added, so the marker must
                // store a full URI for the intent to resolve.
                String url = marker.getWebsite();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                Toast.makeText(parent, "Launching website", Toast.LENGTH_SHORT).show();
            }
        });

        facebookText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike facebook2Button, which opens a full URL from offlineData, this appends
                // the marker's stored profile name to a fixed base URL.
                String strFacebookProfile = "https://www.facebook.com/" + marker.getFacebook();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strFacebookProfile));
                startActivity(i);
                Toast.makeText(parent, "Launching website", Toast.LENGTH_SHORT).show();
            }
        });
        imageTabs = (TabLayout) view.findViewById(R.id.tab_layout);
        pager = (ViewPager) view.findViewById(R.id.viewPager);

        if (pager != null) {
            // The adapter is built only when the layout has a pager. Later code such as
            // pager.setOnTouchListener still assumes it exists.
            imageAdapter = new ImageAdapter(MainApplication.getAppContext());

            pager.setAdapter(imageAdapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Each page change recomputes which gallery arrows to show, hiding left on the
                    // first page and right on the last.
                    adjustArrows();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        // Detects double taps on the gallery. A double tap opens the full-screen gallery with the
        // URL list, titles, current page index and PCID. When only a thumbnail or default image is
        // shown, imageURLList is empty and nothing opens.
        final GestureDetector gd = new GestureDetector(parent, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // open the full screen gallery
                if (imageAdapter.imageURLList.size() > 0) {
                    Intent intent = new Intent(parent, FullScreenGallaryActivity.class);
                    intent.putStringArrayListExtra("image_list", imageAdapter.imageURLList);
                    intent.putStringArrayListExtra("image_titles", imageAdapter.imageTitleList);
                    intent.putExtra("image_index", pager.getCurrentItem());
                    intent.putExtra("markerID", marker.getPCID());
                    startActivity(intent);
                }
                return true;
            }
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                super.onDoubleTap(e);
                return true;
            }
            @Override
            public boolean onDown(MotionEvent e) {
                super.onDown(e);
                return true;
            }
        });

        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gd.onTouchEvent(event);
            }
        });

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // With autoRefresh set to true, the tab indicators rebuild whenever the adapter calls
        // notifyDataSetChanged, so the dot count follows the image list.
        tabLayout.setupWithViewPager(pager, true);

        final ExpandableLayout expandable_layout = (ExpandableLayout) view.findViewById(R.id.expandable_layout);
        navigationPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the toggle, isExpanded reports the new state, so the arrow shows up while
                // the options are open and down while they are closed.
                expandable_layout.toggle();

                if (expandable_layout.isExpanded()) {
                    Bitmap bitmap = BitmapFactory.decodeResource(parent.getResources(), R.drawable.arrow_up);
                    navigationPaneArrow.setImageBitmap(bitmap);
                }
                else {
                    Bitmap bitmap = BitmapFactory.decodeResource(parent.getResources(), R.drawable.arrow_down);
                    navigationPaneArrow.setImageBitmap(bitmap);
                }
            }
        });

        ImageView navGoogleMaps = (ImageView) view.findViewById(R.id.navGoogleMaps);
        navGoogleMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LatLng coord = marker.getLocationLatLng();

                // Directions need both the destination and a known current location; if either is
                // null the tap does nothing, with no toast. For example, a current location of
                // 52.0,1.0 and a destination of 52.5,1.5 give saddr=52.0,1.0&daddr=52.5,1.5.
                if (coord != null && MainActivity.currentLocation != null) {
                    String path = "http://maps.google.com/maps?saddr=" + MainActivity.currentLocation.getLatitude() + "," + MainActivity.currentLocation.getLongitude() + "&daddr=" + coord.latitude + "," + coord.longitude;
                    Log.e("Path==", path);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                        startActivity(intent);
                    } catch (ActivityNotFoundException exception) {
                        // If no activity can open the directions URL, the fallback sends the user
                        // to a store page instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.maps"));
                        startActivity(intent);
                    }

                    Toast.makeText(parent, "Google Maps", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ImageView navWaze = (ImageView) view.findViewById(R.id.navWaze);
        navWaze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LatLng posn = marker.getLocationLatLng();
                // Each navigation-app listener below follows the same pattern. It tries a deep
                // link to the app. If none resolves, ActivityNotFoundException opens a Yes/No
                // dialog where button 1 ("Yes") opens the app's store page. The toast shows
                // whether or not launching worked.
                String path = "https://waze.com/ul?ll=" + posn.latitude + "," + posn.longitude + "&navigate=yes";

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    Utilities.simpleDialog(parent, "Open in Waze", "Waze maps is not installed. Download from Play Store?", "Yes", "No", new Utilities.dialogResult() {
                        @Override
                        public void pressed(int button) {
                            if (button == 1) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.waze"));
                                startActivity(intent);
                            }
                        }
                    });
                }
                Toast.makeText(parent, "Waze Maps", Toast.LENGTH_SHORT).show();
            }
        });

        ImageView navCopilot = (ImageView) view.findViewById(R.id.navCopilot);
        navCopilot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LatLng posn = marker.getLocationLatLng();
                // The stop string is the title, six pipe separators, then latitude|longitude. The
                // title is not URI-encoded, so its characters go into the URI as they are.
                String path = "copilot://options?type=STOPS&Stop=" + marker.getTitle()+"||||||"+posn.latitude+"|"+posn.longitude;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    Utilities.simpleDialog(parent, "Open in CoPilot", "CoPilot is not installed. Download from Play Store?", "Yes", "No", new Utilities.dialogResult() {
                        @Override
                        public void pressed(int button) {
                            if (button == 1) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.alk.copilot.mapviewer"));
                                startActivity(intent);
                            }
                        }
                    });
                }
                Toast.makeText(parent, "CoPilot", Toast.LENGTH_SHORT).show();
            }
        });

        ImageView navSygic = (ImageView) view.findViewById(R.id.navSygic);
        navSygic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LatLng posn = marker.getLocationLatLng();
                String caption = marker.getTitle();
                // This scheme takes longitude before latitude. For example, lat 48.85 and lng 2.35
                // give "coordinate|2.35|48.85|drive".
                String path = "com.sygic.aura://coordinate|" + posn.longitude + "|" + posn.latitude + "|drive";
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    Utilities.simpleDialog(parent, "Open in Sygic", "Sygic is not installed. Download from Play Store?", "Yes", "No", new Utilities.dialogResult() {
                        @Override
                        public void pressed(int button) {
                            if (button == 1) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.sygic.aura"));
                                startActivity(intent);
                            }
                        }
                    });
                }
                Toast.makeText(parent, "Sygic", Toast.LENGTH_SHORT).show();
            }
        });

        ImageView navTomTom = (ImageView) view.findViewById(R.id.navTomTom);
        navTomTom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LatLng posn = marker.getLocationLatLng();
                String caption = marker.getTitle();
                String path = "geo:" + posn.latitude + "," + posn.longitude;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                    // setPackage restricts the geo intent to a single package. If that package is
                    // missing, startActivity throws ActivityNotFoundException, which triggers the
                    // install prompt, instead of opening some other maps app.
                    intent.setPackage("com.tomtom.gplay.navapp");
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    Utilities.simpleDialog(parent, "Open in TomTom", "TomTom is not installed. Download from Play Store?", "Yes", "No", new Utilities.dialogResult() {
                        @Override
                        public void pressed(int button) {
                            if (button == 1) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.tomtom.gplay.navapp"));
                                startActivity(intent);
                            }
                        }
                    });
                }
                Toast.makeText(parent, "TomTom", Toast.LENGTH_SHORT).show();
            }
        });

        ImageView navHereMap = (ImageView) view.findViewById(R.id.navHereMap);
        navHereMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The try wraps the URL construction too, but only ActivityNotFoundException is
                // caught. As with the geo intent above, setPackage limits resolution to the single
                // named package.
                try {
                LatLng posn = marker.getLocationLatLng();
                String path = "https://share.here.com/r/" + posn.latitude + "," + posn.longitude;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                intent.setPackage("com.here.app.maps");
                startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    Utilities.simpleDialog(parent, "Open in Here WeGo", "Here WeGo is not installed. Download from Play Store?", "Yes", "No", new Utilities.dialogResult() {
                        @Override
                        public void pressed(int button) {
                            if (button == 1) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.here.app.maps"));
                                startActivity(intent);
                            }
                        }
                    });
                }
                Toast.makeText(parent, "Here WeGo", Toast.LENGTH_SHORT).show();
            }
        });

        reviewSummaryPane = (LinearLayout) view.findViewById(R.id.reviewSummary);
        // The summary views are looked up inside reviewSummaryPane, so IDs that are reused in the
        // per-review card layouts do not clash with them.
        scoreView           = (TextView) reviewSummaryPane.findViewById(R.id.scoreView);
        scoreLocation       = (TextView) reviewSummaryPane.findViewById(R.id.scoreLocation);
        scorePrice          = (TextView) reviewSummaryPane.findViewById(R.id.scorePrice);
        scoreFacilities     = (TextView) reviewSummaryPane.findViewById(R.id.scoreFacilities);
        reviewSummaryDescription = (TextView) reviewSummaryPane.findViewById(R.id.reviewSummaryDescription);
        viewRating          = (SimpleRatingBar) reviewSummaryPane.findViewById(R.id.starRatingView);
        priceRating         = (SimpleRatingBar) reviewSummaryPane.findViewById(R.id.starRatingPrice);
        locationRating      = (SimpleRatingBar) reviewSummaryPane.findViewById(R.id.starRatingLocation);
        facilitiesRating    = (SimpleRatingBar) reviewSummaryPane.findViewById(R.id.starRatingFacilities);
        reviewDetailsPane   = (FlexboxLayout) reviewSummaryPane.findViewById(R.id.reviewDetails);


        leftButton = (ImageView) view.findViewById(R.id.gallery_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The left arrow wraps around: from page 0 of 4 it jumps to page 3, and otherwise
                // it moves back one page with animation.
                int tabCount = pager.getAdapter().getCount();
                int activeTab = pager.getCurrentItem();
                if (activeTab > 0) {
                    pager.setCurrentItem(activeTab-1, true);
                }
                else {
                    pager.setCurrentItem(tabCount-1, true);
                }
            }
        });

        rightButton = (ImageView) view.findViewById(R.id.gallery_right);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int tabCount = pager.getAdapter().getCount();
                int activeTab = pager.getCurrentItem();

                // The right arrow wraps around: from the last page, index 3 of 4, it goes to page
                // 0, and otherwise it moves forward one page.
                if (activeTab < tabCount-1) {
                    pager.setCurrentItem(activeTab+1, true);
                }
                else {
                    pager.setCurrentItem(0, true);
                }
            }
        });

        closeButton = (LinearLayout) view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.detailsPane_Hide();
            }
        });

        cameraButton = (ImageButton) view.findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.addPhoto(marker);
            }
        });

        addToListButton = (ImageButton) view.findViewById(R.id.addToListButton);
        addToListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.addToList(marker);
            }
        });

        reviewButton = (ImageButton) view.findViewById(R.id.reviewButton);
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.openAddReview(marker);
            }
        });

        LinearLayout addReviewButton = (LinearLayout) view.findViewById(R.id.addReviewButton);
        addReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.openAddReview(marker);
            }
        });

        editSiteButton = (ImageButton) view.findViewById(R.id.editSiteButton);
        editSiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.openEditSite(marker);
            }
        });

        detail2Button = (LinearLayout) view.findViewById(R.id.detailsButton);
        detail2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.showDetailMap(marker);
            }
        });

        weather2Button = (LinearLayout) view.findViewById(R.id.weatherButton);
        weather2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.showWeather(marker);
            }
        });

        call2Button = (LinearLayout) view.findViewById(R.id.call2Button);
        call2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // callDialog shows the numbers from offlineData. Button 0 cancels, and buttons 1
                // and 2 select phone1 and phone2. Without CALL_PHONE permission the click only
                // requests it and returns, so the user must tap again after granting it.
                Utilities.callDialog(parent, offlineData, new Utilities.dialogResult() {
                        @Override
                        public void pressed(int button) {
                        if (button == 0) {
                            return;
                        }
                        try {
                            if (ContextCompat.checkSelfPermission(parent, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                checkAndRequestPermissions();
                                return;
                            }

                            String phone="";
                            // getJSONObject and getString throw JSONException when a key is
                            // absent, and the outer catch turns that into a silent no-op. A phone2
                            // press with no "phone2" key therefore dials nothing.
                            JSONObject fields = offlineData.getJSONObject("phone");
                            if (fields != null) {
                                if (button == 1) {
                                    phone = fields.getString("phone1");
                                } else if (button == 2) {
                                    phone = fields.getString("phone2");
                                }

                                if (phone != null && phone.length() > 0) {
                                    try {
                                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                                        // ACTION_CALL dials at once, without a dialer confirmation
                                        // step. Any failure, including a security exception, shows
                                        // the alert instead of crashing.
                                        callIntent.setData(Uri.parse(String.format("tel:%s",phone)));
                                        startActivity(callIntent);
                                    }
                                    catch(Exception e) {
                                        new AlertDialog.Builder(parent)
                                                .setTitle("Dial Number")
                                                .setMessage("Unable to dial the number on this device, please check permissions")
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        // Hidden until refreshOfflineData finds a non-empty phone1 or phone2; the same holds for
        // the email, web and social buttons below.
        call2Button.setVisibility(View.GONE);

        email2Button = (LinearLayout) view.findViewById(R.id.email2Button);
        email2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // getString throws if offlineData has no "email" key, and the catch then skips
                    // sending. A chooser lets the user pick the mail app, with empty subject and
                    // body.
                    String email = offlineData.getString("email");
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(intent, ""));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        email2Button.setVisibility(View.GONE);

        web2Button = (LinearLayout) view.findViewById(R.id.web2Button);
        web2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The "href" value is opened as given. A missing key throws JSONException,
                    // which is caught, so nothing opens.
                    String href = offlineData.getString("href");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
                    startActivity(i);
                    Toast.makeText(parent, "Launching website", Toast.LENGTH_SHORT).show();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        web2Button.setVisibility(View.GONE);

        facebook2Button = (LinearLayout) view.findViewById(R.id.facebook2Button);
        facebook2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Unlike facebookText, this uses a complete URL taken from offlineData rather
                    // than prefixing a profile name.
                    String facebookUrl = offlineData.getString("facebook");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                    startActivity(i);
                    Toast.makeText(parent, "Launching Facebook", Toast.LENGTH_SHORT).show();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        facebook2Button.setVisibility(View.GONE);

        listCount = (TextView) view.findViewById(R.id.listCount);
    }

    /**
     * Shows the left arrow's parent only when a page before the current one exists, and the right
     * arrow's parent only when a page after it exists. For example, with 3 pages and index 2: left
     * is shown, tabCount drops to 2, 2 < 2 is false, so right is hidden. It is skipped before
     * onViewCreated has bound the arrows.
     */
    void adjustArrows ()
    {
        if (leftButton != null && rightButton != null) {
            int tabCount = pager.getAdapter().getCount();
            int activeTab = pager.getCurrentItem();
            if (activeTab > 0 && tabCount > 0) {
                ((View) leftButton.getParent()).setVisibility(View.VISIBLE);
            }
            else {
                ((View) leftButton.getParent()).setVisibility(View.GONE);
            }
            tabCount--;
            if (activeTab < tabCount) {
                ((View) rightButton.getParent()).setVisibility(View.VISIBLE);
            }
            else {
                ((View) rightButton.getParent()).setVisibility(View.GONE);
            }
        }
    }
    /**
     * Sets the gallery pager's height in pixels. The cast requires the pager's parent to be a
     * RelativeLayout, otherwise ClassCastException is thrown. It does nothing when the layout has
     * no pager.
     */
    public void setImageHeight (int height)
    {
        if (pager != null) {
            int width = pager.getMeasuredWidth();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pager.getLayoutParams();

            params.height = height;
            pager.setLayoutParams(params);
       }
    }

    /**
     * Pager adapter in one of two modes. With a URL list, each page downloads its image. With an
     * empty list, a single page shows the stored bitmap or the default drawable. imageCount and
     * bitmap decide the mode in instantiateItem. It also writes the tab and arrow visibility of
     * the enclosing fragment.
     */
    public class ImageAdapter extends PagerAdapter {
        private Context context;
        private ImageView imageView;
        ArrayList<String> imageURLList = new ArrayList<>();
        ArrayList<String> imageTitleList = new ArrayList<>();
        Bitmap bitmap = null;
        int imageCount = 0;
        Boolean hasImage = false;

        ImageAdapter(Context _context) {
            context = _context;
        }

        /**
         * Resets to the single default-image page. The decoded default bitmap is stored, so
         * instantiateItem shows it in the empty-list branch.
         */
        public void setDefault() {
            hasImage = false;
            imageURLList.clear();
            imageCount = 0;
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultimage);
            notifyDataSetChanged();
        }

        /**
         * Returns -1 for a null or empty list, otherwise the largest getID. For example, IDs 12,
         * 40 and 7 give 40; the MIN_VALUE seed lets even negative IDs win.
         */
        public int getHighestReviewId(ArrayList<Review> localReview) {
            if (localReview == null || localReview.isEmpty()) {
                return -1;
            }
            int highestReviewId = Integer.MIN_VALUE;
            for (Review review : localReview) {
                int id = review.getID();
                if (id > highestReviewId) {
                    highestReviewId = id;
                }
            }
            return highestReviewId;
        }

        /**
         * Builds one completion handler, fires the request, and wires the retry pane to fire the
         * same request again. Both requests use the highest review ID computed here, so a retry
         * sends the same value even if reviews arrived in between.
         */
        public void setMarkerID(int markerID) {
            PlacesAPI.httpPlaceDetailsDataHandler httpPlaceDetailsDataHandler = (statusFlag, result, resultData, error) -> {
                // A non-empty error counts one failure; the failure is counted even when
                // statusFlag and resultData are also set, and processing then continues below.
                if (error != null && !error.isEmpty()) {
                    showErrorCount++;
                    if (showErrorCount < 3) {
                        contactPaneReplacement.setVisibility(View.VISIBLE);
                        contactPane.setVisibility(View.GONE);
                    } else if (showErrorCount >= 3) {
                        contactPaneReplacement.setVisibility(View.GONE);
                        Toast.makeText(context, "Request taking longer than usual, Please try again later", Toast.LENGTH_SHORT).show();
                    }
                }
                if (statusFlag && resultData != null) {
                    // optString returns "" for a missing key, so only an explicit "0" counts as
                    // inactive; an absent flag keeps the marker.
                    String marker_active = resultData.optString("marker_active");
                    Log.e("data==", marker_active);
                    if (marker_active.equals("0")) {
                        // the location is no longer listed, remove it locally once the user confirms
                        new AlertDialog.Builder(parent)
                                .setTitle("Alert")
                                .setCancelable(false)
                                .setMessage("Since your last sync, this location is no longer listed as open or no longer accepting stopovers on the website. When you click OK the location will be removed from the map. Ensure you sync regularly to get the latest updates.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // The dialog cannot be cancelled, so OK is the only way out.
                                    // Reviews are deleted first, then the marker row, then the
                                    // detail and info panes are hidden and the map is rebuilt
                                    // without the marker. A failed marker delete is only logged.
                                    public void onClick(DialogInterface dialog, int which) {
                                        ReviewDatabase.deleteReviewWithMarkerID(parent, String.valueOf(marker.getID()));
                                        Boolean success = MarkerDatabase.deleteMarkerWithPCID(context, marker.getID());
                                        if (!success) {
                                            Log.e("Error deleting marker", "" + marker.getID());
                                        }
                                        parent.detailsPane_Hide();
                                        parent.infoPane_Hide();
                                        parent.setupMap();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else {
                        JSONArray images = resultData.optJSONArray("images");
                        JSONArray reviews = resultData.optJSONArray("reviews");
                        // Merges server reviews into the marker's local list. A review whose
                        // reviewID matches a local one is skipped, so repeated fetches do not
                        // duplicate rows. A new review is inserted into ReviewDatabase, and added
                        // to the in-memory list only when the insert returns a positive row ID.
                        if (reviews != null && reviews.length() > 0) {
                            ArrayList<Review> localReview = marker.getReviews();
                            for (int i = 0; i < reviews.length(); i++) {
                                try {
                                    JSONObject review = reviews.getJSONObject(i);
                                    if (review != null) {
                                        String reviewID = review.getString("reviewID");
                                        boolean isExisting = false;
                                        // A linear scan over the local reviews for each server
                                        // review, comparing the string reviewIDs.
                                        for (int j = 0; j < localReview.size(); j++) {
                                            if (reviewID.equals(localReview.get(j).getReviewID())) {
                                                isExisting = true;
                                                break;
                                            }
                                        }
                                        if (!isExisting) {
                                            String reviewMarkerId = review.optString("markerID");
                                            String userID = review.optString("userID");
                                            String reviewText = review.optString("review");
                                            String reviewMonth = review.optString("month");
                                            String reviewYear = review.optString("year");
                                            String price = review.optString("price");
                                            String location = review.optString("location");
                                            String facilities = review.optString("facilities");
                                            String view = review.optString("view");
                                            String unitLength = review.optString("length");
                                            String unitTypeID = review.optString("unitTypeID");
                                            String userName = review.optString("reviewer");
                                            String profileID = review.optString("profileID");
                                            Review newReview = new Review();
                                            newReview.setReviewID(reviewID);
                                            newReview.setMarkerID(reviewMarkerId);
                                            newReview.setUserID(userID);
                                            newReview.setReview(reviewText);
                                            newReview.setMonth(reviewMonth);
                                            newReview.setYear(reviewYear);
                                            newReview.setPrice(price);
                                            newReview.setLocation(location);
                                            newReview.setFacilities(facilities);
                                            newReview.setView(view);
                                            newReview.setLength(unitLength);
                                            newReview.setUnitTypeID(unitTypeID);
                                            newReview.setName(userName);
                                            newReview.setProfileID(profileID);
                                            // reviewID must be a numeric string. Integer.parseInt
                                            // throws NumberFormatException otherwise, and the
                                            // surrounding catch handles only JSONException.
                                            newReview.setID(Integer.parseInt(reviewID));
                                            long rowID = ReviewDatabase.addReview(getActivity(), newReview);
                                            if (rowID > 0) {
                                                localReview.add(newReview);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Reloading the marker from the database and calling setMarker redraws
                            // every section with the merged reviews. That call also resets
                            // showErrorCount and schedules a new delayed contact fetch. It runs
                            // only when the server returned at least one review.
                            setMarker(MarkerDatabase.getMarkerAndReviewsPCID(marker.getID() + ""));
                        }
                        try {
                            // Both lists are cleared together and refilled in step, so that index
                            // i of imageTitleList is the title of imageURLList's page i, which the
                            // full-screen gallery relies on.
                            imageURLList.clear();
                            imageTitleList.clear();
                            if (images != null) {
                                for (int i = 0; i < images.length(); i++) {
                                    JSONObject image = (JSONObject) images.get(i);
                                    if (image != null) {
                                        // getString throws JSONException when an image has no
                                        // "file" key, which ends the loop early for the remaining
                                        // images.
                                        String file = image.getString("file");
                                        if (file != null) {
                                            String url = "https://www.pitchfinder.example/images/photos/" + file;
                                            imageURLList.add(url);
                                        }
                                        // A null title becomes "", so every page keeps a title
                                        // entry and the two lists stay the same length.
                                        if (!image.isNull("title")) {
                                            String title = image.getString("title");
                                            imageTitleList.add(title);
                                        } else {
                                            imageTitleList.add("");
                                        }
                                    }
                                }
                                // For example, 3 image objects set imageCount to 3, so
                                // instantiateItem shows the tabs and arrows. With 0, the adapter
                                // falls back to the bitmap or default page.
                                imageCount = images.length();
                                notifyDataSetChanged();
                            }
                            adjustArrows();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // The review list must belong to the current marker, since its highest ID goes with
            // the request. An empty list sends -1.
            long highestReviewID = getHighestReviewId(marker.getReviews());
            PlacesAPI.getMarkerImageList markerImageList = new PlacesAPI.getMarkerImageList(parent, markerID, httpPlaceDetailsDataHandler, highestReviewID);
            markerImageList.execute();
            // Retrying reuses the same handler, so a second failure increments showErrorCount
            // again. The pane hides itself at once and reappears only if the handler shows it.
            contactPaneReplacement.setOnClickListener(view -> {
                PlacesAPI.getMarkerImageList getMarkerImageList = new PlacesAPI.getMarkerImageList(parent, markerID, httpPlaceDetailsDataHandler, highestReviewID);
                getMarkerImageList.execute();
                contactPaneReplacement.setVisibility(View.GONE);
            });
        }

        /**
         * Switches to URL mode. The caller's list object itself is stored, not a copy, and the
         * bitmap is dropped so no thumbnail placeholder appears under the downloads.
         */
        public void setImageList(ArrayList<String> urlList) {
            hasImage = true;
            imageURLList = urlList;
            imageCount = imageURLList.size();
            bitmap = null;
            notifyDataSetChanged();
        }

        /**
         * Single-image mode: the URL list is emptied, so getCount returns 1 and instantiateItem
         * shows this bitmap.
         */
        public void setImage(Bitmap image) {
            hasImage = true;
            imageURLList.clear();
            imageCount = 0;
            bitmap = image;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The pager always has at least one page, so the default or thumbnail image still
            // shows when there are no URLs.
            if (imageURLList.size() > 0) {
                return imageURLList.size();
            }
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            imageView = new ImageView(context);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            if (imageCount > 1) {
                imageTabs.setVisibility(View.VISIBLE);
                ((View) rightButton.getParent()).setVisibility(View.VISIBLE);
                ((View) leftButton.getParent()).setVisibility(View.VISIBLE);
            }
            else {
                imageTabs.setVisibility(View.GONE);
                ((View) rightButton.getParent()).setVisibility(View.GONE);
                ((View) leftButton.getParent()).setVisibility(View.GONE);
            }


            if (imageCount == 0) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                else {
                    imageView.setImageResource(R.drawable.defaultimage);
                }
            }
            else {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                new Utilities.DownLoadImageTask(imageView).execute(imageURLList.get(position));
            }

            // Inserting at index 0 and returning the same ImageView lets isViewFromObject match
            // the page by identity.
            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, so
            // switching between bitmap and URL modes always redraws.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the ImageView returned by instantiateItem, so the cast holds for every
            // page this adapter creates.
            container.removeView((ImageView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Fills the whole pane for newMarker and must run after onViewCreated. It resets the failure
     * counter, scrolls to the top and hides the contact panel until the delayed fetch reveals it.
     * Sections whose marker field is null or empty are hidden, so nothing stale is left from the
     * previous marker.
     */
    public void setMarker(Marker newMarker) {
        showErrorCount = 0;

        marker = newMarker;
        // scroll to top
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        contactPane.setVisibility(View.GONE);
        titleView.setText(marker.getTitle());

        // The quick search ID wraps the PCID in an S on each side; for example, PCID "1234" gives
        // "S1234S", shown in bold through HTML.
        String satnavID = String.format("S%sS", marker.getPCID());
        String satnavHTMLStr = String.format("Satnav Quick Search ID: <b>%s</b>", satnavID);

        // On API 24 and later the mode-taking overload is used; older releases only have the
        // single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            satnavIDText.setText(Html.fromHtml(satnavHTMLStr, Html.FROM_HTML_MODE_LEGACY));
        } else {
            satnavIDText.setText(Html.fromHtml(satnavHTMLStr));
        }

        String markerThumb = marker.getThumb();

        // The thumbnail is fetched only when online and the marker has a thumb name. A null
        // bitmap, an exception or being offline all lead to the default image page.
        if (Utilities.hasNetworkConnection(getActivity())) {
            if (markerThumb != null && markerThumb.length() > 0) {
                try {
                    Bitmap image = PlacesAPI.getPlaceThumbImage(markerThumb);
                    if (image != null) {
                        imageAdapter.setImage(image);
                    }
                    else {
                        imageAdapter.setDefault();
                    }
                }
                catch (Exception err) {
                    imageAdapter.setDefault();
                }
            }
            else {
                imageAdapter.setDefault();
            }
        }
        else {
            imageAdapter.setDefault();
        }

        String markerType = marker.getType();
        Bitmap image = PlacesAPI.getMarkerImage(markerType);
        if (image != null) {
            Bitmap privateIcon = image;
            // A private marker ("1") gets a modified type icon and an extra line in its
            // description. The type icon is left unchanged when getMarkerImage returns null.
            if (marker.getPrivate().equals("1")) {
                privateIcon = Utilities.createPrivateIcon(getContext(), image);
            }
            markerTypeImage.setImageBitmap(privateIcon);
        }

        if (marker.getPrivate().equals("1")) {
            descriptionView.setText(PlacesAPI.getDescriptionForType(markerType) + "\nLocation at private home or business");
        }
        else {
            descriptionView.setText(PlacesAPI.getDescriptionForType(markerType));
        }

        float rating = marker.getScore();
        // A score of exactly 0 hides the score; otherwise it is shown with two decimals, for
        // example 4.5 becomes "4.50".
        if (rating == 0) {
            scoreText.setVisibility(View.GONE);
        }
        else {
            scoreText.setText(String.format("%.2f", rating));
            scoreText.setVisibility(View.VISIBLE);
        }
        addressText.setText(MarkerDatabase.buildAddress(marker));

        // Preference values "0", "1" and "2" pick getLatlngDescription, getLatlngDMSDescription
        // and getLatlngDDMDescription. Any other number leaves the previous marker's text in
        // place, and a non-numeric value makes parseInt throw.
        String coordFormat = Utilities.getPrefs("coord_format", "0");
        int coordinateFormat = 0;
        if (coordFormat != null && coordFormat.length() > 0) {
            coordinateFormat = Integer.parseInt(coordFormat);
        }
        switch (coordinateFormat) {
            case 0:
                locationText.setText(marker.getLatlngDescription());
                break;
            case 1:
                locationText.setText(marker.getLatlngDMSDescription());
                break;
            case 2:
                locationText.setText(marker.getLatlngDDMDescription());
                break;
        }
        // The phone, email, website and social panes are always hidden here; the contact buttons
        // from refreshOfflineData stand in for them.
        phonePane.setVisibility(View.GONE);

        float dist = marker.getDistanceFrom(MainActivity.currentLocation);
        // -1 is the value for an unknown distance; any other value is formatted by
        // metersToDistanceString.
        if (dist != -1) {
            distanceText.setText(String.format("%s from your current location.",Utilities.metersToDistanceString(dist)));
        }
        else {
            distanceText.setText("Current location is unknown.");
        }

        String open = marker.getOpen();
        if (open != null && open.length() > 0) {
            openPane.setVisibility(View.VISIBLE);
            openText.setText(MarkerDatabase.stringToOpeningString(marker));
            // Green means the marker is open in the current month and red means it is not; the
            // pane appears only when an opening string exists.
            if (marker.isOpenInMonth(Utilities.getMonth())) {
                openText.setTextColor(Color.rgb(0,128,0));
            }
            else {
                openText.setTextColor(Color.rgb(255,0,0));
            }
        }
        else {
            openPane.setVisibility(View.GONE);
        }

        emailPane.setVisibility(View.GONE);

        webSitePane.setVisibility(View.GONE);

        facebookPane.setVisibility(View.GONE);

        String info = marker.getInfo();
        if (info != null && info.length() > 0) {
            infoPane.setVisibility(View.VISIBLE);
            // Info and tariff are rendered as HTML.
            infoText.setText(Html.fromHtml(info));
        }
        else {
            infoPane.setVisibility(View.GONE);
        }

        String tarrif = marker.getTarrif();
        if (tarrif != null && tarrif.length() > 0) {
            tarrifPane.setVisibility(View.VISIBLE);
            tarrifText.setText (Html.fromHtml(tarrif));
        }
        else {
            tarrifPane.setVisibility(View.GONE);
        }

        String caution = marker.getCaution();
        if (caution != null && caution.length() > 0) {
            // Caution text is shown as plain text, so its line-break tags are turned into spaces
            // first; for example, "Low bridge<br />narrow lane" becomes "Low bridge narrow lane".
            caution = caution.replace("<br />", " ");
            caution = caution.replace("<br/>", " ");
            cautionPane.setVisibility(View.VISIBLE);
            cautionText.setText(caution);
        }
        else {
            cautionPane.setVisibility(View.GONE);
        }

        String partners = marker.getPartners();
        if (partners != null && partners.length() > 0) {
            partnersPane.setVisibility(View.VISIBLE);
            // The last argument is the icon size: 32 for partner icons and 28 for the other icon
            // lists below.
            Utilities.addPartnerIconList(partnersView, "partners", partners, 32);
        }
        else {
            partnersPane.setVisibility(View.GONE);
        }

        String facilities = marker.getFacilities();
        String ACSIRating = marker.getACSIRate();
        if (facilities != null && facilities.length() > 0) {
            facilitiesPane.setVisibility(View.VISIBLE);
            Utilities.addIconList(facilitiesView, "facilities", facilities, 28);

            // The rating icon is appended to the facilities list, so it is only shown when the
            // marker has facilities.
            if (ACSIRating != null && ACSIRating.length() > 0) {
                Utilities.addACSIRateIconToList(facilitiesView, ACSIRating, 28);
            }
        }
        else {
            facilitiesPane.setVisibility(View.GONE);
        }

        String location = marker.getLocation();
        if (location != null && location.length() > 0) {
            locationPane.setVisibility(View.VISIBLE);
            Utilities.addIconList(locationView, "locations", location, 28);
            String elevation = marker.getElevation();
            if (elevation != null && elevation.length() > 0) {
                // Elevation is shown only inside the location section, so it stays hidden when the
                // location list is empty; for example, "450" gives "450m above sea level".
                elevationText.setText(String.format("%sm above sea level", elevation));
                elevationText.setVisibility(View.VISIBLE);
            }
            else {
                elevationText.setVisibility(View.GONE);
            }
        }
        else {
            locationPane.setVisibility(View.GONE);
        }

        String pitchMaxLen = marker.getMaxLength();
        if (pitchMaxLen != null && pitchMaxLen.length() > 0) {
            maxLenFrame.setVisibility(View.VISIBLE);
            maxLenTextView.setText(String.format("Max Unit Length: %sm", pitchMaxLen));

        }
        else {
            maxLenFrame.setVisibility(View.GONE);
        }

        String pitches = marker.getPitches();
        if (pitches != null && pitches.length() > 0) {
            // The count line is optional within the pitch section; for example, "25" gives "25
            // pitches available".
            if (marker.getPitchCount().length() > 0) {
                pitchCount.setText (String.format ("%s pitches available", marker.getPitchCount()));
                pitchCount.setVisibility(View.VISIBLE);
            }
            else {
                pitchCount.setVisibility(View.GONE);
            }
            pitchTypePane.setVisibility(View.VISIBLE);
            Utilities.addIconList(pitchTypeView, "pitches", pitches, 28);
        }
        else {
            pitchTypePane.setVisibility(View.GONE);
        }

        String units = marker.getUnits();
        if (units != null && units.length() > 0) {
            unitTypePane.setVisibility(View.VISIBLE);
            Utilities.addUnitIconList(unitTypeView, units);
        }
        else {
            unitTypePane.setVisibility(View.GONE);
        }

        if (marker != null) {
            // The badge shows how many lists hold this marker's PCID and is hidden when the count
            // is 0.
            int counter = PlacesAPI.markerInListCount(marker.getPCID());
            if (counter != 0) {
                listCount.setText("" + counter);
                listCount.setVisibility(View.VISIBLE);
            } else {
                listCount.setVisibility(View.GONE);
            }
        }
        else {
            listCount.setVisibility(View.GONE);
        }

        MarkerDatabase.getMarkerAndReviewsPCID(marker.getID() + "");
        ArrayList<Review> reviews = marker.getReviews();
        // The wait prompt appears for three or more reviews and is hidden again by the delayed
        // runnable once the cards are built.
        if (reviews.size() >= 3) {
            waitPrompt.setVisibility (View.VISIBLE);
        }

        // The PCID must be numeric; it is parsed before posting so the runnable captures a fixed
        // ID.
        int markerID = Integer.parseInt(marker.getPCID());
        // show the reviews and fetch the contact details after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                addReviews(reviews);
                waitPrompt.setVisibility (View.GONE);
                call2Button.setVisibility(View.GONE);
                email2Button.setVisibility(View.GONE);
                web2Button.setVisibility(View.GONE);
                facebook2Button.setVisibility(View.GONE);

                if (Utilities.hasNetworkConnection(parent)) {
                    PlacesAPI.getMarkerOfflineInfo markerOfflineInfo = new PlacesAPI.getMarkerOfflineInfo(parent, markerID, new PlacesAPI.weatherCompletionHandler() {
                        @Override
                        public void complete(Boolean statusFlag, String message, JSONObject localOfflineData) {
                            // A failed request passes null, which hides the panel and all four
                            // buttons.
                            if (statusFlag) {
                                refreshOfflineData(localOfflineData);
                            }
                            else {
                                refreshOfflineData(null);
                            }
                        }
                    });
                    markerOfflineInfo.execute();
                }
                else {
                    contactPane.setVisibility(View.GONE);
                }
            }
        }, 700);

        // Uses the page count the adapter holds now; setImage and setDefault both leave a single
        // page, so both arrows are hidden.
        adjustArrows();
    }

    /**
     * Stores the contact data for the button handlers and shows a button for each non-empty field.
     * The panel fades in over 500 ms only when at least one button became visible. Buttons are
     * never hidden here when data is present, since the delayed runnable already hid them before
     * the fetch.
     */
    void refreshOfflineData (JSONObject localOfflineData)
    {
        offlineData = localOfflineData;
        Boolean panelHasData = false;

        if (offlineData != null) {
            /* ------- Phone numbers ---------- */

            try {
                JSONObject fields = offlineData.optJSONObject("phone");
                if (fields != null) {
                    // getString throws when "phone1" is absent; the catch skips only this check,
                    // and phone2 is still tested below with optString, which returns "" for a
                    // missing key.
                    String phone = fields.getString("phone1");
                    if (phone != null && phone.length() > 0) {
                        call2Button.setVisibility(View.VISIBLE);
                        panelHasData = true;
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject fields = offlineData.optJSONObject("phone");
            if (fields != null) {
                String phone = fields.optString("phone2");
                if (phone != null && phone.length() > 0) {
                    call2Button.setVisibility(View.VISIBLE);
                    panelHasData = true;
                }
            }

            String email = offlineData.optString("email");
            // For example, data whose only non-empty field is "email" shows just the email button,
            // and the panel still appears because panelHasData is true.
            if (email != null && !email.isEmpty()) {
                panelHasData = true;
                email2Button.setVisibility(View.VISIBLE);
            }

            String fbook = offlineData.optString("facebook");
            if (fbook != null && !fbook.isEmpty()) {
                panelHasData = true;
                facebook2Button.setVisibility(View.VISIBLE);
            }

            String href = offlineData.optString("href");
            if (href != null && !href.isEmpty()) {
                panelHasData = true;
                web2Button.setVisibility(View.VISIBLE);
            }
            if (!panelHasData) {
                contactPane.setVisibility(View.GONE);
            }
            else {
                // Starting from alpha 0 and animating to 1 over 500 ms fades the panel in;
                // translationY(0) puts it back in its resting position.
                contactPane.setAlpha(0);
                contactPane.setVisibility(View.VISIBLE);

                contactPane.animate().translationY(0).alpha(1).setDuration(500);

            }
        }
        else {
            contactPane.setVisibility(View.GONE);

            call2Button.setVisibility(View.GONE);
            email2Button.setVisibility(View.GONE);
            web2Button.setVisibility(View.GONE);
            facebook2Button.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the review summary from the marker's aggregate scores and adds one card per review
     * that has a non-null name. A null or empty list hides the whole summary. For example, %.3g
     * prints 4.256 as "4.26" and 3.0 as "3.00".
     */
    void addReviews (ArrayList<Review> reviews) {
        if (reviews != null && reviews.size() > 0) {

            final String userID = PlacesAPI.getUserInfo("id_user");
            reviewSummaryDescription.setText(String.format("Summary of %d reviews of %s", reviews.size(),marker.getTitle()));
            scoreView.setText(String.format ("%.3g", marker._viewScore));
            scoreLocation.setText(String.format ("%.3g", marker._locationScore));
            scorePrice.setText(String.format ("%.3g", marker._priceScore));
            scoreFacilities.setText(String.format ("%.3g", marker._facilitiesScore));
            viewRating.setRating(marker._viewScore);
            locationRating.setRating(marker._locationScore);
            priceRating.setRating(marker._priceScore);
            facilitiesRating.setRating(marker._facilitiesScore);
            reviewDetailsPane.setVisibility(View.VISIBLE);
            // Existing cards are removed first, so calling this again for a new marker replaces
            // the cards instead of appending to them.
            reviewDetailsPane.removeAllViews();
            for (int i=0; i<reviews.size(); i++) {
                final Review review = reviews.get(i);
                if (review != null) {
                    String userName = review.getName();
                    if (userName != null) {
                        View viewTmp = getLayoutInflater().inflate(R.layout.detail_pane_user_review, reviewDetailsPane, false);

                        TextView nameText = (TextView) viewTmp.findViewById(R.id.reviewName);
                        nameText.setText(userName);

                        // Month and year must be numeric strings. The stored month is 1-based and
                        // getMonthString takes a 0-based index, so month "3" is passed as 2.
                        int month = Integer.parseInt(review.getMonth());
                        int year = Integer.parseInt(review.getYear());

                        TextView dateText = (TextView) viewTmp.findViewById(R.id.reviewDate);
                        dateText.setText(Utilities.getMonthString(month-1) + " " + year);

                        TextView reviewText = (TextView) viewTmp.findViewById(R.id.reviewText);
                        reviewText.setText(review.getReview());

                        SimpleRatingBar viewRatings = (SimpleRatingBar) viewTmp.findViewById(R.id.starRatingView);
                        // The stars show half of getScore; for example, a score of 8.0 gives 4.0
                        // stars, while the text shows "8.00".
                        viewRatings.setRating(review.getScore()*0.5f);


                        String method = "";

                        TextView scoreText = (TextView) viewTmp.findViewById(R.id.ratingScore);
                        if (scoreText != null) {
                            scoreText.setText(String.format("%.2f", review.getScore()));
                        }

                        String profileID = review.getProfileID();
                        if (profileID != null && !profileID.isEmpty() && profileID.length() > 0 && !profileID.equalsIgnoreCase("null")) {

                            String profileDescription = PlacesAPI.getDescriptionForProfileID(profileID);
                            method += profileDescription;
                        }

                        String unitTypeID = review.getUnitTypeID();
                        if (unitTypeID != null && unitTypeID.length() > 0) {
                            String unitTypeDescription = PlacesAPI.getDescriptionForUnitTypeID(unitTypeID);
                            if (unitTypeDescription != null && method.length() > 0) {
                                method += ", ";
                            }
                        }

                        final ImageView unitImage = (ImageView) viewTmp.findViewById(R.id.unitImage);
                        // The unit icon and its tooltip are set only when both the image view and
                        // a bitmap for the unit type ID exist.
                        final Bitmap unitBitmap = PlacesAPI.getIconResource("userUnit", unitTypeID);
                        if (unitImage != null && unitBitmap != null) {
                            unitImage.setImageBitmap(unitBitmap);
                            Utilities.addToolTip(MainApplication.getAppContext(), unitImage, "userUnit", unitTypeID);
                        }

                        TextView unitLengthTest = (TextView) viewTmp.findViewById(R.id.unitLength);
                        // The length sits between left and right triangles; for example, "7.5"
                        // gives "◄  7.5m  ►".
                        unitLengthTest.setText (String.format("\u25c4  %sm  \u25ba", review.getLength()));

                        final ExpandableLayout userInfoPane = (ExpandableLayout) viewTmp.findViewById(R.id.reviewUserInformation);
                        ImageButton deleteButton = (ImageButton) viewTmp.findViewById(R.id.reviewDeleteButton);
                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Code here executes on main thread after user presses button
                                Log.e ("","");

                                reviewDelete(review);

                            }
                        });

                        ImageButton editButton = (ImageButton) viewTmp.findViewById(R.id.reviewEditButton);
                        editButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Code here executes on main thread after user presses button
                                Log.e ("","");
                                parent.openEditReview(review);
                            }
                        });

                        // Edit and delete appear only on reviews whose userID matches the
                        // logged-in user's ID, ignoring case; the button's parent container is
                        // what gets hidden.
                        if (review.getUserID().equalsIgnoreCase(userID)) {
                            ((View) editButton.getParent()).setVisibility(View.VISIBLE);
                            ((View) deleteButton.getParent()).setVisibility(View.VISIBLE);
                        }
                        else {
                            ((View) editButton.getParent()).setVisibility(View.GONE);
                            ((View) deleteButton.getParent()).setVisibility(View.GONE);
                        }


                        // Collapsing clears the avatar and unit images. Expanding removes the old
                        // detail view, inflates a new one and fills four sub-ratings parsed with
                        // Float.parseFloat, which throws on non-numeric values. When online, the
                        // view is added only in the async callback, so offline the pane expands
                        // with nothing inside.
                        final ImageButton button = (ImageButton) viewTmp.findViewById(R.id.expandReviewButton);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Code here executes on main thread after user presses button
                                Log.e ("","");
                                if (userInfoPane.isExpanded()) {
                                    button.setImageResource(R.drawable.add);

                                    ImageView userImage = (ImageView) userInfoPane.findViewById(R.id.avatarImage);
                                    if (userImage != null) {
                                        userImage.setImageDrawable(null);
                                    }
                                    ImageView unitImage = (ImageView) userInfoPane.findViewById(R.id.unitImage);
                                    if (unitImage != null) {
                                        unitImage.setImageDrawable(null);
                                    }
                                }
                                else {
                                    button.setImageResource(R.drawable.remove);
                                    userInfoPane.removeAllViews();

                                    View userInfo = getLayoutInflater().inflate(R.layout.detail_pane_user_review_detail, userInfoPane, false);

                                    final SimpleRatingBar viewRatings = (SimpleRatingBar) userInfo.findViewById(R.id.userStarRatingView);
                                    final SimpleRatingBar priceRatings = (SimpleRatingBar) userInfo.findViewById(R.id.userStarRatingPrice);
                                    final SimpleRatingBar facilitiesRatings = (SimpleRatingBar) userInfo.findViewById(R.id.userStarRatingFacilities);
                                    final SimpleRatingBar locationRatings = (SimpleRatingBar) userInfo.findViewById(R.id.userStarRatingVLocation);

                                    TextView scoreView     = (TextView) userInfo.findViewById(R.id.userScoreView);
                                    TextView scoreLocation = (TextView) userInfo.findViewById(R.id.userScoreLocation);
                                    TextView scorePrice     = (TextView) userInfo.findViewById(R.id.userScorePrice);
                                    TextView scoreFacilities = (TextView) userInfo.findViewById(R.id.userScoreFacilities);

                                    final float viewRatingValue = Float.parseFloat(review.getView());
                                    final float priceRatingValue = Float.parseFloat(review.getPrice());
                                    final float facilitiesRatingValue = Float.parseFloat(review.getFacilities());
                                    final float locationRatingValue = Float.parseFloat(review.getLocation());

                                    viewRatings.setRating(viewRatingValue);
                                    locationRatings.setRating(locationRatingValue);
                                    priceRatings.setRating(priceRatingValue);
                                    facilitiesRatings.setRating(facilitiesRatingValue);

                                    scoreView.setText(String.format ("%.3g", viewRatingValue));
                                    scoreLocation.setText(String.format ("%.3g", locationRatingValue));
                                    scorePrice.setText(String.format ("%.3g", priceRatingValue));
                                    scoreFacilities.setText(String.format ("%.3g", facilitiesRatingValue));


                                    final ImageView avatarImage = (ImageView) userInfo.findViewById(R.id.avatarImage);
                                    final ImageView unitImage = (ImageView) userInfo.findViewById(R.id.unitImage);
                                    final int reviewID = Integer.parseInt(review.getReviewID());
                                    final Boolean online = Utilities.hasNetworkConnection(parent);

                                    if (online) {
                                        PlacesAPI.getReviewUserDetail getReviewUserDetail = new PlacesAPI.getReviewUserDetail(parent, reviewID, new PlacesAPI.weatherCompletionHandler() {
                                            @Override
                                            public void complete(Boolean statusFlag, String message, JSONObject localData) {
                                                if (statusFlag) {
                                                    try {
                                                        String avatar = localData.getString("avatar");
                                                        String unitPic = localData.getString("unitPic");

                                                        //  deals with the users uploaded data
                                                        if (avatar != null && avatar.length() > 0 && online) {
                                                            PlacesAPI.assignProfileImage(avatar,"avatars", avatarImage);
                                                            avatarImage.setVisibility(View.VISIBLE);
                                                        }
                                                        else {
                                                            avatarImage.setVisibility(View.GONE);
                                                        }

                                                        if (unitPic != null && unitPic.length() > 0 && online) {
                                                            PlacesAPI.assignProfileImage(unitPic,"units", unitImage);
                                                            unitImage.setVisibility(View.VISIBLE);
                                                        }
                                                        else {
                                                            unitImage.setVisibility(View.GONE);
                                                        }

                                                        // The detail view is added only when both keys
                                                        // exist; getString throws for a missing one, and the
                                                        // catch leaves the pane empty.
                                                        userInfoPane.addView(userInfo);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                        getReviewUserDetail.execute();
                                    }
                                }
                                // The toggle runs at once, before the async detail arrives, so the
                                // user info is added to a pane that is already expanding or
                                // expanded.
                                userInfoPane.toggle();
                            }
                        });

                        reviewDetailsPane.addView(viewTmp);
                    }
                }
            }
            reviewSummaryPane.setVisibility(View.VISIBLE);
            reviewSummaryPane.invalidate();
        }
        else {
            reviewSummaryPane.setVisibility(View.GONE);
        }
    }


    /**
     * Starts the image and new-review request for the shown marker. It does nothing without a
     * marker or network, and the PCID must parse as an integer.
     */
    public void openHandler() {
        if (marker == null || (Utilities.hasNetworkConnection(parent) == false)) {
            return;
        }
        imageAdapter.setMarkerID(Integer.parseInt(marker.getPCID()));
    }

    /**
     * Reads "unitLength" from the given JSON; when the key is absent it falls back to the stored
     * user info value of the same name.
     */
    private String getUnitLength(JSONObject offlineData) {
        String unitLength;
        try {
            unitLength = offlineData.getString("unitLength");
        } catch (JSONException e) {
            unitLength = PlacesAPI.getUserInfo("unitLength");
            e.printStackTrace();
        }
        return unitLength;
    }

    /**
     * Asks for confirmation, then deletes the review on the server. Only after the server succeeds
     * is the local row removed and parent.updatePanels asked to refresh the panes for this PCID;
     * otherwise the server's error text is shown.
     */
    void reviewDelete(final Review review) {
        Utilities.simpleDialog(parent, "Delete Review", "Are you sure you want to delete this review?", "Yes", "No", new Utilities.dialogResult() {

            @Override
            public void pressed(int button) {

                if (button==1) {
                    PlacesAPI.deleteReview deleteReview = new PlacesAPI.deleteReview(parent, review.getReviewID(), new PlacesAPI.httpCompletionHandler() {
                        @Override
                        public void complete(Boolean statusFlag, String error) {
                            if (statusFlag) {
                                ReviewDatabase.deleteReviewWithReviewID(parent, review.getReviewID());
                                parent.updatePanels(marker.getPCID());
                                Utilities.simpleDialog(parent, "Delete Success", "Your review was successully deleted.", "OK", "", null);
                            }
                            else {
                                Utilities.verySimpleDialog(parent, "Delete Review", error);
                            }
                        }
                    });
                    deleteReview.execute();
                }
            }
        });
    }

    /**
     * Requests CALL_PHONE with request code 100 when it is not yet granted. The request is made on
     * the activity, so the grant result goes to the activity's onRequestPermissionsResult, not to
     * this fragment.
     */
    private void checkAndRequestPermissions() {

        List<String > listPermissionsNeeded = new ArrayList<> ();
        if (ContextCompat.checkSelfPermission(parent, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(parent,listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 100);
        }
    }

}
