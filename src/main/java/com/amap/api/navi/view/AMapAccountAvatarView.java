/*
 * Shows a circular account avatar. When logged in with a bitmap it shows that bitmap; otherwise it
 * shows a day or night default image. It can also present a themed logout confirmation dialog. The
 * loggedIn flag decides whether later theme or default-resource changes may replace the current
 * image, because only the default image depends on them. Day/night mode feeds both the default
 * avatar and the dialog colours. The dialog's shared fields are cleared on every dismissal, and
 * leaving the window runs unbind, which resets everything to the logged-out look.
 */
package com.amap.api.navi.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.col._3nsl.w7;
import com.amap.api.navi.R;
import com.amap.api.navi.core.auth.LoginManager;
import com.amap.api.navi.core.auth.LoginStateListener;

public class AMapAccountAvatarView extends ImageView {

  public static final int DAY_NIGHT_MODE_AUTO = 0;
  public static final int DAY_NIGHT_MODE_DAY = 1;
  public static final int DAY_NIGHT_MODE_NIGHT = 2;

  private static final String TAG = "AMapRideAccountAvatarView";
  /**
   * Width of the logout dialog in dp, turned into pixels by dp() when the dialog window is sized.
   */
  private static final int LOGOUT_DIALOG_WIDTH_DP = 331;

  /**
   * Reused by every onDraw and reset each time, so drawing allocates no new Path.
   */
  private final Path clipPath = new Path();

  /**
   * Zero means no custom image was set, and getDefaultAvatarResource falls back to the themed
   * built-in one.
   */
  private int customDefaultAvatarResource;

  private void handleAvatarClick() {
    if (loggedIn) {
      showLogoutConfirmDialog();
    }
  }

  private AlertDialog logoutDialog;

  private View logoutDialogContent;

  /**
   * True only while updateAvatar was last told the user is logged in; while true, mode and
   * default-resource changes leave the shown image alone.
   */
  private boolean loggedIn;

  private boolean listening;

  private LoginManager loginManager;

  /**
   * Holds only one of the three constants, since setDayNightMode passes every input through
   * normalizeDayNightMode.
   */
  private int dayNightMode = DAY_NIGHT_MODE_AUTO;

  private final LoginStateListener loginStateListener =
      new LoginStateListener() {
        @Override
        public void onLoginStateChanged(boolean isLoggedIn, Bitmap avatar) {
          updateAvatar(isLoggedIn, avatar);
        }
      };

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    startListenLoginState();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Runs each time the view leaves the window: drops the login manager, closes any open dialog
    // and falls back to the default image.
    unbind();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Clips to the oval inscribed in the view bounds, so the image draws as a circle when width
    // equals height. The save/restore pair keeps that clip from affecting later drawing on the
    // same canvas.
    int saveCount = canvas.save();
    clipPath.reset();
    clipPath.addOval(0, 0, getWidth(), getHeight(), Path.Direction.CW);
    canvas.clipPath(clipPath);

    super.onDraw(canvas);
    canvas.restoreToCount(saveCount);
  }

  public void setDayNightMode(int dayNightMode) {
    // Unknown values collapse to AUTO, for example 5 becomes 0. An already visible logout dialog
    // is then restyled immediately.
    this.dayNightMode = normalizeDayNightMode(dayNightMode);
    updateShowingLogoutDialogStyle();
    // A logged-in bitmap does not depend on the theme, so only the default image is swapped.
    if (!loggedIn) {
      setImageResource(getDefaultAvatarResource());
    }
  }

  public void setDefaultAvatarResource(int defaultAvatarResource) {
    this.customDefaultAvatarResource = defaultAvatarResource;
    if (!loggedIn) {
      setImageResource(getDefaultAvatarResource());
    }
  }

  public void refreshLoginState() {
    if (loginManager != null) {
      loginManager.refresh();
    }
  }

  public void unbind() {
    stopListenLoginState();
    dismissLogoutDialog();
    // Passing false forces the default image even if a bitmap was shown.
    updateAvatar(false, null);
  }

  private void applyLogoutDialogStyle(View root) {
    // Every themed element is set in both branches, so calling this again on live content fully
    // switches it between day and night.
    boolean isNightMode = isLogoutDialogNightMode();
    root.setBackgroundResource(
        isNightMode
            ? R.drawable.amap_navi_ride_account_logout_dialog_bg_night
            : R.drawable.amap_navi_ride_account_logout_dialog_bg);

    TextView title = root.findViewById(R.id.amap_navi_ride_account_logout_title);
    TextView message = root.findViewById(R.id.amap_navi_ride_account_logout_message);
    TextView confirm = root.findViewById(R.id.amap_navi_ride_account_logout_confirm);
    TextView cancel = root.findViewById(R.id.amap_navi_ride_account_logout_cancel);

    title.setTextColor(
        getResources()
            .getColor(
                isNightMode
                    ? R.color.amap_navi_ride_account_logout_title_night
                    : R.color.amap_navi_ride_account_logout_title_day));
    message.setTextColor(
        getResources()
            .getColor(
                isNightMode
                    ? R.color.amap_navi_ride_account_logout_message_night
                    : R.color.amap_navi_ride_account_logout_message_day));
    confirm.setBackgroundResource(
        isNightMode
            ? R.drawable.amap_navi_ride_account_logout_confirm_bg_night
            : R.drawable.amap_navi_ride_account_logout_confirm_bg);
    cancel.setBackgroundResource(
        isNightMode
            ? R.drawable.amap_navi_ride_account_logout_cancel_bg_night
            : R.drawable.amap_navi_ride_account_logout_cancel_bg);
    confirm.setTextColor(getResources().getColor(R.color.amap_navi_white));
    cancel.setTextColor(getResources().getColor(R.color.amap_navi_white));
  }

  private View createLogoutDialogContent(Context context) {
    View root =
        LayoutInflater.from(context).inflate(R.layout.amap_navi_ride_account_logout_dialog, null);
    // Kept so updateShowingLogoutDialogStyle can restyle this content while the dialog is showing.
    logoutDialogContent = root;

    View confirm = root.findViewById(R.id.amap_navi_ride_account_logout_confirm);
    confirm.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            // After stopListenLoginState the manager is null, and confirm then only closes the
            // dialog.
            if (loginManager != null) {
              loginManager.a();
            }
            dismissLogoutDialog();
          }
        });

    View cancel = root.findViewById(R.id.amap_navi_ride_account_logout_cancel);
    cancel.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            dismissLogoutDialog();
          }
        });
    applyLogoutDialogStyle(root);
    return root;
  }

  private void dismissLogoutDialog() {
    if (logoutDialog != null && logoutDialog.isShowing()) {
      logoutDialog.dismiss();
    }
    // Cleared even when the dialog was not showing, so the next show always inflates fresh
    // content.
    logoutDialog = null;
    logoutDialogContent = null;
  }

  private int dp(int dpValue) {
    // Rounds to the nearest pixel: 331 dp at density 2.75 gives 910.25, plus 0.5 is 910.75, which
    // truncates to 910.
    return (int) (dpValue * getResources().getDisplayMetrics().density + 0.5f);
  }

  private Activity findActivity(Context context) {
    Context current = context;
    // Unwraps ContextWrapper layers until an Activity appears. It returns null once the chain
    // reaches a context that is not a wrapper.
    while (current instanceof ContextWrapper) {
      if (current instanceof Activity) {
        return (Activity) current;
      }
      current = ((ContextWrapper) current).getBaseContext();
    }
    return null;
  }

  private int getDefaultAvatarResource() {
    // A custom image wins in both day and night mode.
    if (customDefaultAvatarResource != 0) {
      return customDefaultAvatarResource;
    }
    return isNightMode() ? R.drawable.amap_navi_unlogin_black : R.drawable.amap_navi_unlogin_white;
  }

  /**
   * Shared by all three constructors. Field initialisers have already run, so dayNightMode is
   * still AUTO when the first default image is picked.
   */
  private void init() {
    setScaleType(ScaleType.CENTER_CROP);
    setClickable(true);
    setFocusable(true);
    setImageResource(getDefaultAvatarResource());
    setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            handleAvatarClick();
          }
        });

    w7.a(getContext());
  }

  private boolean isLogoutDialogNightMode() {
    return isNightMode();
  }

  private boolean isNightMode() {
    if (dayNightMode == DAY_NIGHT_MODE_NIGHT) {
      return true;
    }
    if (dayNightMode == DAY_NIGHT_MODE_DAY) {
      return false;
    }
    // AUTO defers the day/night decision to w7.a().
    return w7.a();
  }

  private int normalizeDayNightMode(int dayNightMode) {
    if (dayNightMode == DAY_NIGHT_MODE_DAY || dayNightMode == DAY_NIGHT_MODE_NIGHT) {
      return dayNightMode;
    }
    return DAY_NIGHT_MODE_AUTO;
  }

  private void showLogoutConfirmDialog() {
    Activity activity = findActivity(getContext());
    // A dialog needs a live Activity; with none, or while one is finishing, nothing is shown. A
    // dialog already on screen also blocks a second one.
    if (activity == null || activity.isFinishing()) {
      return;
    }
    if (logoutDialog != null && logoutDialog.isShowing()) {
      return;
    }

    View content = createLogoutDialogContent(activity);
    logoutDialog = new AlertDialog.Builder(activity).create();
    logoutDialog.setCanceledOnTouchOutside(true);
    // Clears the shared fields on every dismissal path, including outside touches and the confirm
    // and cancel buttons.
    logoutDialog.setOnDismissListener(
        new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            logoutDialog = null;
            logoutDialogContent = null;
          }
        });
    // The content view and the window size are applied only after show(), once the dialog's window
    // exists.
    logoutDialog.show();

    logoutDialog.setContentView(content);
    Window window = logoutDialog.getWindow();
    if (window != null) {
      // A transparent window background lets the background set by applyLogoutDialogStyle show as
      // the visible frame.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setGravity(Gravity.CENTER);
      window.setLayout(dp(LOGOUT_DIALOG_WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  private void startListenLoginState() {
    loginManager = new LoginManager(loginStateListener);
    listening = true;
  }

  private void stopListenLoginState() {
    // With the manager gone, the confirm button no longer reaches it.
    loginManager = null;
    listening = false;
  }

  private void updateAvatar(boolean isLoggedIn, Bitmap avatar) {
    loggedIn = isLoggedIn;
    // A logged-in state with a null bitmap still shows the default image.
    if (isLoggedIn && avatar != null) {
      setImageBitmap(avatar);
    } else {
      setImageResource(getDefaultAvatarResource());
    }
  }

  private void updateShowingLogoutDialogStyle() {
    // Restyles only a dialog that is visible and whose content view is still held.
    if (logoutDialog != null && logoutDialog.isShowing() && logoutDialogContent != null) {
      applyLogoutDialogStyle(logoutDialogContent);
    }
  }

  public AMapAccountAvatarView(Context context) {
    super(context);
    init();
  }

  public AMapAccountAvatarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public AMapAccountAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }
}
