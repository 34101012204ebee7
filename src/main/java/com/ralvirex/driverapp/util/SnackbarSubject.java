/*
 * Keeps three keyed sets of driver-facing messages (warnings, infos and pre-booking notices) and
 * shows at most one indefinite, non-swipeable snackbar in the main activity's coordinator layout,
 * with warnings taking priority over infos and infos over pre-booking. The add and remove methods
 * edit a map, set that category's dirty flag when a key is added or removed, and call update().
 * update() picks the highest non-empty category and rebuilds its bar only when its flag is set. It
 * hides every bar while no activity is attached, while Connection reports rejecting non-code
 * bookings, or during an offer. A separate height value is pushed to attached listeners.
 */
package com.ralvirex.driverapp.util;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.SoundController;
import com.ralvirex.driverapp.controllers.UserEnquiryController;
import com.ralvirex.driverapp.listeners.SnackBarListener;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * We have only one snackbar on mainactivity fragmentContainer
 */
public class SnackbarSubject {
  /**
   * Keyed by the message string resource id, so adding an entry with an existing id replaces it
   * without setting the dirty flag; the bar text is not rebuilt until some other change sets the
   * flag.
   */
  private final HashMap<Integer, Warning> warningMap = new HashMap<>();
  private final HashMap<Integer, Info> infoMap = new HashMap<>();
  private final HashMap<Integer, Info> preBookingMap = new HashMap<>();
  private final List<SnackBarListener> iListeners = new ArrayList<>();
  private Snackbar warningsSnackBar;
  private Snackbar infosSnackBar;
  private Snackbar preBookingSnackBar;
  private MainActivity mainActivity;
  /**
   * Dirty flags: true means the matching bar must be rebuilt the next time update() selects that
   * category.
   */
  private boolean updatedWarning;
  private boolean updatedInfo;
  private boolean updatePreBooking;
  /**
   * Set only from outside through setHeight(); nothing in this class measures the bars.
   */
  private float height;

  public SnackbarSubject() {
  }

  /**
   * The sound plays at most once per call, and only when at least one message id was not already
   * present. Example: adding ids A and B while A is stored plays once, because B is new.
   */
  public void addWarning(Warning... newWarnings) {
    boolean flag = false;
    for (Warning warnings : newWarnings) {
      if (!this.warningMap.containsKey(warnings.message)) {
        this.updatedWarning = true;
        flag = true;
      }
      this.warningMap.put(warnings.message, warnings);
    }
    if (flag) SoundController.playSound(SoundController.SoundType.DISCONNECTED);
    this.update();
  }

  /**
   * Ids that are not stored are ignored, and update() still runs.
   */
  public void removeWarning(Integer... messageIdss) {
    for (Integer messageIds : messageIdss) {
      if (this.warningMap.containsKey(messageIds)) {
        this.updatedWarning = true;
      }
      this.warningMap.remove(messageIds);
    }
    this.update();
  }


  public void addInfo(Info... newInfos) {
    for (Info infos : newInfos) {
      if (!this.infoMap.containsKey(infos.message)) {
        this.updatedInfo = true;
      }
      this.infoMap.put(infos.message, infos);
    }
    this.update();
  }

  public void removeInfo(Integer... messageIdss) {
    for (Integer messageIds : messageIdss) {
      if (this.infoMap.containsKey(messageIds)) {
        this.updatedInfo = true;
      }
      this.infoMap.remove(messageIds);
    }
    this.update();
  }

  public void addPreBookingInfo(Info... newInfos) {
    for (Info infos : newInfos) {
      if (!this.preBookingMap.containsKey(infos.message)) {
        this.updatePreBooking = true;
      }
      this.preBookingMap.put(infos.message, infos);
    }
    this.update();
  }

  public void removePreBookingInfo(Integer... messageIdss) {
    for (Integer messageIds : messageIdss) {
      if (this.preBookingMap.containsKey(messageIds)) {
        this.updatePreBooking = true;
      }
      this.preBookingMap.remove(messageIds);
    }
    this.update();
  }

  /**
   * A non-null activity first asks Connection to refresh user warnings, then update() shows
   * whatever is pending. Passing null makes update() hide everything and drop the bar references.
   */
  public void setMainActivity(MainActivity mainActivity) {
    this.mainActivity = mainActivity;
    if (this.mainActivity != null) {
      Connection.updateUserWarnings();
    }
    this.update();
  }

  public void update() {
    // Dropping the references and raising every flag means the next update() with an activity
    // builds fresh bars instead of reusing ones tied to the old state.
    if (this.mainActivity == null || Connection.getRejectNonCodeBookings()) {
      hideAll();
      this.updatedWarning = true;
      this.updatedInfo = true;
      this.updatePreBooking = true;
      this.warningsSnackBar = null;
      this.infosSnackBar = null;
      this.preBookingSnackBar = null;
      return;
    }
    // Bars are hidden while an offer is on screen. Warnings, infos and pre-booking are marked so
    // they are rebuilt on the next update() after the offer ends.
    if (JobOfferController.isOffering() || UserEnquiryController.isNewFOBOffering() || mainActivity.hideSnackBar()) {
      hideAll();
      this.updatedWarning = true;
      this.updatedInfo = true;
      this.updatePreBooking = true;
      return;
    }
    // Priority chain: only the first non-empty map is considered, so infos and pre-booking notices
    // stay hidden while any warning exists.
    if (!this.warningMap.isEmpty()) {
      if (this.updatedWarning) {
        this.updatedWarning = false;
        // Lower categories are marked dirty because showing warnings hides their bars. Example:
        // when the last warning is removed, updatedInfo is already true, so the info bar is
        // rebuilt immediately.
        this.updatedInfo = true;
        this.updatePreBooking = true;
        this.hideAll();
        this.showWarnings();
      }
    } else if (!this.infoMap.isEmpty()) {

      if (this.updatedInfo) {
        this.updatedInfo = false;
        this.updatePreBooking = true;
        this.hideAll();
        this.showInfos();
      }
    } else if (!this.preBookingMap.isEmpty()) {
      if (this.updatePreBooking) {
        this.updatePreBooking = false;
        this.hideAll();
        this.showPreBooking();
      }
    } else {
      // All maps are empty, so any remaining bar is dismissed.
      this.hideAll();
    }
  }

  /**
   * A reference is cleared only when its bar was shown or queued and is dismissed. A bar that was
   * created but never queued keeps its reference.
   */
  private void hideAll() {
    if (this.warningsSnackBar != null) {
      if (this.warningsSnackBar.isShownOrQueued()) {
        this.warningsSnackBar.dismiss();
        this.warningsSnackBar = null;
      }
    }
    if (this.infosSnackBar != null) {
      if (this.infosSnackBar.isShownOrQueued()) {
        this.infosSnackBar.dismiss();
        this.infosSnackBar = null;
      }
    }
    if (this.preBookingSnackBar != null) {
      if (this.preBookingSnackBar.isShownOrQueued()) {
        this.preBookingSnackBar.dismiss();
        this.preBookingSnackBar = null;
      }
    }
  }


  /**
   * A new bar is built unless the current one is still on screen. Unlike the other two bars, its
   * default content is replaced by an inflated custom layout.
   */
  private void showPreBooking() {
    if (this.preBookingSnackBar == null || !this.preBookingSnackBar.isShown()) {
      MainApplication.log("last_UI_action", "show warningsSnackBar");
      StringBuilder str = new StringBuilder();
      for (Info infos : this.preBookingMap.values()) {
        // All messages are joined with trailing spaces, in HashMap iteration order, which has no
        // defined order.
        str.append(mainActivity.getString(infos.message)).append(" ");
      }
      this.preBookingSnackBar = Snackbar.make(
        this.mainActivity.findViewById(R.id.fCoordinatorLayout),
        str.toString(),
        Snackbar.LENGTH_INDEFINITE);
      LayoutInflater inflater = LayoutInflater.from(this.mainActivity);
      final View customSnackBarView = inflater.inflate(R.layout.snack_bar_pre_booking, null);
      final Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) this.preBookingSnackBar.getView();
      layout.setPadding(0, 0, 0, 0);
      layout.removeAllViews();
      // The make() text is not visible here, because the default views were removed before the
      // custom layout was added.
      layout.addView(customSnackBarView);

      // Layout params only become CoordinatorLayout params once the view is attached. The behavior
      // is therefore swapped on the first global layout, and the listener then removes itself so
      // this runs once.
      layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          ViewGroup.LayoutParams params = layout.getLayoutParams();
          if (params instanceof CoordinatorLayout.LayoutParams) {
            DisableSwipeBehavior disableSwipeBehavior = new DisableSwipeBehavior();
            ((CoordinatorLayout.LayoutParams) params).setBehavior(disableSwipeBehavior);
            layout.setLayoutParams(params);
          }
          layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      });

      // Only the first entry with a non-null action text gets an action. Its listener is put on
      // the text, the image and the root, so a tap anywhere on the bar triggers it.
      loop:
      for (Info infos : this.preBookingMap.values()) {
        if (infos.actionText == null) continue;
        TextView txtView = customSnackBarView.findViewById(R.id.snack_bar_pre_booking_text);
        txtView.setText(infos.actionText);
        txtView.setOnClickListener(infos.onClickListener);
        ImageView imgView = customSnackBarView.findViewById(R.id.snack_bar_pre_booking_image);
        imgView.setOnClickListener(infos.onClickListener);
        View root = customSnackBarView.findViewById(R.id.snack_bar_pre_booking_root);
        root.setOnClickListener(infos.onClickListener);
        break loop; // don't support multiple buttons
      }
      this.preBookingSnackBar.show();
    }
  }

  private void showWarnings() {
    if (this.warningsSnackBar == null || !this.warningsSnackBar.isShown()) {
      MainApplication.log("last_UI_action", "show warningsSnackBar");
      StringBuilder str = new StringBuilder();
      for (Warning warnings : this.warningMap.values()) {
        str.append(mainActivity.getString(warnings.message)).append(" ");
      }
      // LENGTH_INDEFINITE keeps the bar up until hideAll() dismisses it, so visibility is driven
      // only by update().
      this.warningsSnackBar =
        Snackbar.make(
          this.mainActivity.findViewById(R.id.fCoordinatorLayout),
          str.toString(),
          Snackbar.LENGTH_INDEFINITE);
      final Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) this.warningsSnackBar.getView();
      layout.setPadding(0, 0, 0, 0);
      TextView snackTextView = layout.findViewById(R.id.snackbar_text);
      snackTextView.setTextColor(Color.WHITE);
      layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          ViewGroup.LayoutParams params = layout.getLayoutParams();
          if (params instanceof CoordinatorLayout.LayoutParams) {
            DisableSwipeBehavior disableSwipeBehavior = new DisableSwipeBehavior();
            ((CoordinatorLayout.LayoutParams) params).setBehavior(disableSwipeBehavior);
            layout.setLayoutParams(params);
          }
          layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      });

      // Only the first warning with an action text gets the action button, chosen by map iteration
      // order. The click listener is set again on the button view so it replaces the one installed
      // by setAction().
      loop:
      for (Warning warnings : this.warningMap.values()) {
        if (warnings.actionText == null) continue;
        this.warningsSnackBar.setAction(warnings.actionText, warnings.onClickListener);
        TextView view = this.warningsSnackBar.getView().findViewById(R.id.snackbar_action);
        view.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.accent));
        view.setOnClickListener(warnings.onClickListener);
        break loop; // don't support multiple buttons
      }

      this.warningsSnackBar.show();
    }
  }

  private void showInfos() {
    if (this.infosSnackBar == null || !this.infosSnackBar.isShown()) {
      MainApplication.log("last_UI_action", "Show infosSnackbar");
      StringBuilder str = new StringBuilder();
      for (Info infos : this.infoMap.values()) {
        str.append(mainActivity.getString(infos.message)).append(" ");
      }
      this.infosSnackBar = Snackbar.make(
        this.mainActivity.findViewById(R.id.fCoordinatorLayout),
        str.toString(),
        Snackbar.LENGTH_INDEFINITE);

      // Built the same way as the warnings bar, with white message text and the accent color for
      // the single action.
      final Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) this.infosSnackBar.getView();
      layout.setPadding(0, 0, 0, 0);
      TextView snackTextView = layout.findViewById(R.id.snackbar_text);
      snackTextView.setTextColor(Color.WHITE);
      layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          ViewGroup.LayoutParams params = layout.getLayoutParams();
          if (params instanceof CoordinatorLayout.LayoutParams) {
            DisableSwipeBehavior disableSwipeBehavior = new DisableSwipeBehavior();
            ((CoordinatorLayout.LayoutParams) params).setBehavior(disableSwipeBehavior);
            layout.setLayoutParams(params);
          }
          layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      });

      loop:
      for (Info infos : this.infoMap.values()) {
        if (infos.actionText == null) continue;
        this.infosSnackBar.setAction(infos.actionText, infos.onClickListener);
        TextView view = this.infosSnackBar.getView().findViewById(R.id.snackbar_action);
        view.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.accent));
        view.setOnClickListener(infos.onClickListener);
        break loop; // don't support multiple buttons
      }
      this.infosSnackBar.show();
    }
  }

  /**
   * For each bar currently on screen, the coordinator layout is told that the bar's view changed,
   * so views whose behaviors depend on it lay themselves out again. Bars that are queued but not
   * shown are skipped.
   */
  public void refresh() {
    if (this.mainActivity != null && this.warningsSnackBar != null) {
      if (this.warningsSnackBar.isShown()) {
        ((CoordinatorLayout) this.mainActivity.findViewById(R.id.fCoordinatorLayout))
          .dispatchDependentViewsChanged(this.warningsSnackBar.getView());
      }
    }
    if (this.mainActivity != null && this.infosSnackBar != null) {
      if (this.infosSnackBar.isShown()) {
        ((CoordinatorLayout) this.mainActivity.findViewById(R.id.fCoordinatorLayout))
          .dispatchDependentViewsChanged(this.infosSnackBar.getView());
      }
    }
    if (this.mainActivity != null && this.preBookingSnackBar != null) {
      if (this.preBookingSnackBar.isShown()) {
        ((CoordinatorLayout) this.mainActivity.findViewById(R.id.fCoordinatorLayout))
          .dispatchDependentViewsChanged(this.preBookingSnackBar.getView());
      }
    }
  }


  public float getHeight() {
    return height;
  }

  /**
   * Every attached listener is notified on each call, even if the value is unchanged.
   */
  public void setHeight(float height) {
    this.height = height;
    notifyHeightChange();
  }

  private void notifyHeightChange() {
    for (SnackBarListener iSnackBarListener : this.iListeners) {
      iSnackBarListener.onHeightChange(height);
    }
  }

  /**
   * Duplicates are not checked, so a listener attached twice is notified twice.
   */
  public void attach(SnackBarListener iSnackBarListener) {
    this.iListeners.add(iSnackBarListener);
  }

  public void remove(SnackBarListener iSnackBarListener) {
    this.iListeners.remove(iSnackBarListener);
  }

  /**
   * message is a string resource id, used both as the map key and as the text. actionText is an
   * optional string resource id, and null means no action button.
   */
  public static class Warning {
    public int message;
    public Integer actionText;
    public View.OnClickListener onClickListener;
  }

  public static class Info {
    public int message;
    public Integer actionText;
    public View.OnClickListener onClickListener;
  }

  /**
   * Returns false for both swipe checks, so swipe gestures never dismiss the bar and the behavior
   * never intercepts touches meant for its children.
   */
  private static class DisableSwipeBehavior extends SwipeDismissBehavior<Snackbar.SnackbarLayout> {
    @Override
    public boolean canSwipeDismissView(View child) {
      return false;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, Snackbar.SnackbarLayout child, MotionEvent event) {
      return false;
    }
  }
}
