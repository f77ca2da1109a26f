/*
 * Shows a calculated route's travel time, traffic delay, distance and arrival time in a bar, with
 * a detail row that taps and vertical flings toggle. show() fills the texts from the first route's
 * summary, picks the car or pedestrian icon and the shortcut mode, then makes the bar visible.
 * hide() detaches the detail row and hides the bar. On touch release, the shortcut button hands
 * the stored destination to the MapViewModel, sending it or sharing it by mode. The shortcut row
 * appears only if setMapViewModel was called before the route data arrives.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Splitter;
import com.obsatro.commons.events.IDXProtocolVersionChecker;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.UnitFormatHelper;
import com.obsatro.mydrive.commons.format.TimeOffsetFormatter;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.Summary;

import java.util.List;
import java.util.Locale;

public class TrafficInformationBar extends LinearLayout {

  private static final float TRANSLUCENT = 0.4f;

  private static final float OPAQUE = 1.0f;

  private static final String HTML_BOLD_TAG_START = "<b>";

  private static final String HTML_BOLD_TAG_END = "</b>";

  /**
   * Field initializers run after the LinearLayout constructor, so getContext() already returns
   * this view's context here.
   */
  private final GestureDetectorCompat mDetector = new GestureDetectorCompat(getContext(),
      new MyGestureListener());

  private MapViewModel mMapViewModel;

  /**
   * Starts HIDDEN because barBottom is inflated detached and only added by showBottomBar.
   */
  private BottomBarState mBottomBarState = BottomBarState.HIDDEN;

  /**
   * Null until show() runs, so a shortcut release before then triggers neither action.
   */
  private ShortcutState mShortcutState;

  /**
   * Set by updateShortcutButtonData and read when the shortcut button is released.
   */
  private Coordinates mRoutePlannerDestinationCoordinates;

  private String mRoutePlannerDestinationAddress;

  private View barBottom;

  private TextView textMinTo;

  private TextView textMinToUnit;

  private TextView textDelay;

  private FrameLayout shortcutBar;

  private LinearLayout shortcutButton;

  private ImageView shortcutButtonImage;

  private TextView shortcutButtonText;

  private TextView textDistanceTo;

  private TextView textArriveAt;

  private ImageView routeTypeIcon;

  public TrafficInformationBar(final Context context) {
    super(context);

    init();
  }

  public TrafficInformationBar(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public TrafficInformationBar(final Context context, final AttributeSet attrs,
      final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    inflate();
    setClickable(true);
    bindListeners();
  }

  private void inflate() {
    LayoutInflater.from(getContext()).inflate(R.layout.traffic_information_bar, this);
    textMinTo = (TextView) findViewById(R.id.tt_traffic_information_min);
    textMinToUnit = (TextView) findViewById(R.id.tt_traffic_information_min_unit);
    textDelay = (TextView) findViewById(R.id.tt_traffic_information_delay);

    // Inflated with attachToRoot false so the row stays out of the hierarchy; its children are
    // therefore looked up on barBottom, not on this.
    barBottom =
        LayoutInflater.from(getContext()).inflate(R.layout.traffic_information_bar_bottom, this,
            false);
    textDistanceTo = (TextView) barBottom.findViewById(R.id.tt_traffic_information_bar_distance);
    textArriveAt = (TextView) barBottom.findViewById(R.id.tt_traffic_information_bar_arrive);
    routeTypeIcon = (ImageView) findViewById(R.id.iv_traffic_information_bar_icon);

    shortcutBar = (FrameLayout) findViewById(R.id.tt_shortcut_bar);
    // Kept hidden until updateShortcutButtonData has both a model and coordinates.
    shortcutBar.setVisibility(GONE);
    shortcutButton = (LinearLayout) findViewById(R.id.tt_shortcut_button);
    shortcutButtonText = (TextView) findViewById(R.id.tt_shortcut_button_text);
    shortcutButtonImage = (ImageView) findViewById(R.id.tt_shortcut_button_image);
  }

  private void bindListeners() {
    setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Returning true consumes the event. Taps and flings, which the detector reports as
        // handled, pass on to the view's own touch handling; other events are consumed.
        return !mDetector.onTouchEvent(motionEvent);
      }
    });
    shortcutButton.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // Filled background gives pressed feedback on ACTION_DOWN; ACTION_UP restores the
            // empty one.
            shortcutButton.setBackgroundResource(R.drawable.tt_shortcut_rectangle_full);
            break;
          case MotionEvent.ACTION_UP:
            shortcutButton.setBackgroundResource(R.drawable.tt_shortcut_rectangle_empty);
            String buttonText = shortcutButtonText.getText().toString();
            // The action follows the mode chosen by show(); sharing passes only coordinates, with
            // a null address.
            if (mShortcutState == ShortcutState.SEND_DESTINATION) {
              mMapViewModel.sendDestination(mRoutePlannerDestinationCoordinates,
                  mRoutePlannerDestinationAddress);
            } else if (mShortcutState == ShortcutState.SHARE_DESTINATION) {
              mMapViewModel.shareDestination(mRoutePlannerDestinationCoordinates, null);
            }
            break;
          default:
            break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming so
        // ACTION_UP reaches this listener.
        return true;
      }
    });
  }

  private TimeOffsetFormatter.FormattedTimeOffset getFormattedTimeOffset(int seconds) {
    return TimeOffsetFormatter.formatTimeOffset(getContext(), seconds);
  }

  private void fillData(@NonNull final CalculateRouteResponse calculatedRoute) {
    // Only the first route is shown; an empty route list makes get(0) throw.
    final Summary summary = calculatedRoute.getRoutes().get(0).getSummary();
    Integer travelTimeInSeconds = summary.getTravelTimeInSeconds();
    TimeOffsetFormatter.FormattedTimeOffset travelTo = getFormattedTimeOffset(travelTimeInSeconds);
    textMinTo.setText(travelTo.getTime());
    textMinToUnit.setText(travelTo.getUnits());

    TimeOffsetFormatter.FormattedTimeOffset delay =
        (getFormattedTimeOffset(summary.getTrafficDelayInSeconds()));
    // A zero delay is detected on the formatted time text and shown with a dedicated string
    // instead of a zero amount.
    if (delay.getTime().equals("0")) {
      textDelay.setText(getContext().getString(R.string.tt_mobile_plan_route_zero_traffic_delay));
    } else {

      // The format string receives time and unit joined by one space.
      textDelay.setText(String.format(
          getContext().getString(R.string.tt_mobile_plan_route_traffic_delay), delay.getTime()
          + ' ' + delay.getUnits()));
    }
    // Traffic delay is hidden for pedestrian routes and shown for all others.
    if (calculatedRoute.getType() == RoutingQueryBuilder.TravelMode.PEDESTRIAN) {
      textDelay.setVisibility(GONE);
    } else {
      textDelay.setVisibility(VISIBLE);
    }
    String distanceTo =
        UnitFormatHelper.getDistanceForLocale(getResources(), summary.getLengthInMeters(),
            Locale.getDefault().getISO3Country());
    // The distance text is split on spaces, dropping empty parts: "12.5 km" gives ["12.5", "km"],
    // rendered as bold 12.5 followed by plain km. Any other part count falls back to the plain
    // text.
    List<String> splittedDistance =
        Splitter.on(' ').omitEmptyStrings().trimResults().splitToList(distanceTo);

    Spanned distanceHTML;
    if (splittedDistance.size() == 2) {
      distanceHTML =
          Html.fromHtml(HTML_BOLD_TAG_START + splittedDistance.get(0) + HTML_BOLD_TAG_END + ' '
              + splittedDistance.get(1));
    } else {
      distanceHTML = Html.fromHtml(distanceTo);
    }
    textDistanceTo.setText(distanceHTML);
    String arrivalDate =
        UnitFormatHelper.formatArrivalDate(summary.getDepartureTime(), summary.getArrivalTime());
    String eta = UnitFormatHelper.getEta(getContext(), summary.getArrivalTime());
    // Arrival date and ETA are joined with no separator and the whole text is bold.
    textArriveAt.setText(Html.fromHtml(HTML_BOLD_TAG_START + arrivalDate + eta + HTML_BOLD_TAG_END));
  }

  public void show(@NonNull final CalculateRouteResponse calculatedRoute) {
    fillData(calculatedRoute);
    // Only CAR gets the send mode; every other travel mode gets the pedestrian icon and share
    // mode.
    if (calculatedRoute.getType() == RoutingQueryBuilder.TravelMode.CAR) {
      routeTypeIcon.setImageResource(R.drawable.ic_car_route_big);
      shortcutButtonText.setText(R.string.tt_send_destination_shortcut);
      shortcutButtonImage.setImageResource(R.drawable.ic_send_to_vehicle_btn);
      mShortcutState = ShortcutState.SEND_DESTINATION;
      // Must run after mShortcutState is set, because the check reads it.
      checkIdxProtocolVersion();
    } else {
      routeTypeIcon.setImageResource(R.drawable.ic_pedestrian_route_big);
      shortcutButtonText.setText(R.string.tt_share_destination_shortcut);
      shortcutButtonImage.setImageResource(R.drawable.ic_navigate_to_destination_btn);
      mShortcutState = ShortcutState.SHARE_DESTINATION;
      checkIdxProtocolVersion();
    }
    // Decides from the route's end point whether the shortcut row is shown.
    updateShortcutButtonData(calculatedRoute.getEndOfPath(), calculatedRoute.getRouteAddress());
    setVisibility(VISIBLE);
  }

  /**
   * Only send mode can be disabled, when the IDX protocol check fails; the button then ignores
   * touches and is dimmed to 0.4 alpha. Share mode is always enabled and opaque.
   */
  private void checkIdxProtocolVersion() {
    if (mShortcutState == ShortcutState.SEND_DESTINATION) {
      if (!IDXProtocolVersionChecker.getIdxProtocolMatch(getContext())) {
        shortcutButton.setEnabled(false);
        shortcutButton.setAlpha(TRANSLUCENT);
      } else {
        shortcutButton.setEnabled(true);
        shortcutButton.setAlpha(OPAQUE);
      }
    } else {
      shortcutButton.setEnabled(true);
      shortcutButton.setAlpha(OPAQUE);
    }
  }

  public void hide() {
    // Detaching the detail row first means the next show() starts collapsed.
    hideBottomBar();
    setVisibility(View.GONE);
  }

  private void hideBottomBar() {
    removeView(barBottom);
    mBottomBarState = BottomBarState.HIDDEN;
  }

  private void showBottomBar() {
    // addView appends the row below the main content; adding it while attached would throw, so
    // callers check mBottomBarState first.
    addView(barBottom);
    mBottomBarState = BottomBarState.SHOWN;
  }

  public void setMapViewModel(MapViewModel mapViewModel) {
    mMapViewModel = mapViewModel;
  }

  public void updateShortcutButtonData(Coordinates destinationCoordinates,
      String destinationAddress) {
    // Stores the destination even when the row stays hidden, so a later release uses the latest
    // values.
    mRoutePlannerDestinationAddress = destinationAddress;
    mRoutePlannerDestinationCoordinates = destinationCoordinates;
    // Both a model and coordinates are needed, because the button actions call the model with
    // these coordinates.
    if (mMapViewModel != null && mRoutePlannerDestinationCoordinates != null) {
      shortcutBar.setVisibility(VISIBLE);
    } else {
      shortcutBar.setVisibility(GONE);
    }
  }

  /**
   * Re-runs the enable check for the current mode without changing texts or icons.
   */
  void updateShortcutButtonState() {
    checkIdxProtocolVersion();
  }

  private enum ShortcutState {
    SEND_DESTINATION, SHARE_DESTINATION
  }

  private enum BottomBarState {
    HIDDEN, SHOWN
  }

  private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
        final float velocityY) {
      // Only flings faster vertically than horizontally count. A downward start-to-end Y hides a
      // shown row, an upward one shows a hidden row, and repeats in the same direction do nothing.
      if (Math.abs(velocityY) > Math.abs(velocityX)) {
        if (e1.getY() < e2.getY()) {
          // flinged down
          if (mBottomBarState == BottomBarState.SHOWN) {
            hideBottomBar();
          }
        } else {
          // flinged up
          if (mBottomBarState == BottomBarState.HIDDEN) {
            showBottomBar();
          }
        }
      }
      // Always reports the fling as handled, even a horizontal one that changed nothing.
      return true;
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
      // A single tap toggles the detail row between shown and hidden.
      switch (mBottomBarState) {
        case SHOWN:
          hideBottomBar();
          break;
        case HIDDEN:
          showBottomBar();
          break;
        default:
          break;
      }
      return true;
    }
  }

}
