/*
 * Robolectric tests of two map views. They check which sign, distance text and margins
 * ForbiddenView shows for different bound data, and which drawable AMapAccountAvatarView shows by
 * day/night mode, custom default and LoginManager sign-in state. They also check the sign-out
 * dialog, including its night restyling and its cancel and confirm paths. Drawables are compared
 * by their resource entry names.
 */
package com.amap.api.navi.view

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.amap.api.col._3nsl.p8
import com.amap.api.navi.R
import com.amap.api.navi.core.auth.LoginManager
import com.amap.api.navi.model.AMapNotAvoidInfo
import com.amap.api.navi.model.NaviInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SdkViewsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val forbidden = ForbiddenView(app).apply { layoutParams = FrameLayout.LayoutParams(-2, -2) }
  private val sign = forbidden.findViewById<TextView>(R.id.navi_sdk_lbs_navi_text_forbidden)
  private val distance = forbidden.findViewById<TextView>(R.id.navi_sdk_lbs_navi_text_forbidden_label)

  /**
   * Builds the object passed to bind, holding a NaviInfo whose AMapNotAvoidInfo has the given type
   * and distToCar.
   */
  private fun data(type: Int = 1, meters: Int = 850) = p8().apply {
    naviInfo = NaviInfo().apply { notAvoidInfo = AMapNotAvoidInfo().apply { this.type = type; distToCar = meters } }
  }

  /**
   * Maps a drawable to the name of the resource it was created from, taking the current state of a
   * StateListDrawable first.
   */
  private fun shown(image: Drawable?) =
    app.resources.getResourceEntryName(shadowOf((image as? StateListDrawable)?.current ?: image).createdFromResId)

  @Test
  fun forbiddenViewShowsTheSignTheDistanceAndSitsBelowTheTopBar() {
    forbidden.bind(data().apply { night = true; topBarShown = true; topBarHeightDp = 12f })
    assertEquals(View.VISIBLE, forbidden.visibility)
    assertEquals("amap_navi_not_avoid_1", shown(sign.background))
    assertEquals("850米", distance.text.toString())
    (forbidden.layoutParams as ViewGroup.MarginLayoutParams).run { assertEquals(48, topMargin); assertEquals(18, leftMargin) }
    forbidden.bind(data())
    // Binding again without the top bar moves the view back up.
    assertEquals(6, (forbidden.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
  }

  @Test
  fun forbiddenViewHidesWithoutDataOnCrossingOverviewModeThreeOrNoValidRestriction() {
    // Each case first binds valid data, so the view must actively switch from visible to gone. The
    // last case is an object with nothing set.
    listOf(null, data().apply { crossShown = true }, data().apply { overview = true }, data().apply { naviMode = 3 }, data(type = 0), p8())
      .forEach {
        forbidden.bind(data())
        forbidden.bind(it)
        assertEquals(View.GONE, forbidden.visibility)
      }
  }

  @Test
  fun forbiddenViewHidesANonPositiveDistanceAndKeepsTheSignOfAnUnknownType() {
    forbidden.bind(data(type = 2))
    // An unknown type keeps the sign from the previous binding, and a distance of 0 hides only the
    // label.
    forbidden.bind(data(type = 9, meters = 0))
    assertEquals(View.VISIBLE, forbidden.visibility)
    assertEquals(View.GONE, distance.visibility)
    assertEquals("amap_navi_not_avoid_2", shown(sign.background))
  }

  @Test
  fun avatarShowsTheThemedDefaultUnlessACustomOneIsSet() {
    val view = AMapAccountAvatarView(app)
    assertEquals("amap_navi_unlogin_white", shown(view.drawable))
    view.setDayNightMode(AMapAccountAvatarView.DAY_NIGHT_MODE_NIGHT)
    assertEquals("amap_navi_unlogin_black", shown(view.drawable))
    view.setDefaultAvatarResource(R.drawable.btn_broadcast_detail_day)
    assertEquals("btn_broadcast_detail_day", shown(view.drawable))
    // An unrecognised mode and a reset custom resource fall back to the day default.
    view.setDayNightMode(5)
    view.setDefaultAvatarResource(0)
    assertEquals("amap_navi_unlogin_white", shown(view.drawable))
  }

  private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
  /**
   * The avatar is made the activity's content so that it is attached to a window when clicked.
   */
  private val avatar by lazy { AMapAccountAvatarView(activity).also { activity.setContentView(it) } }

  private fun signIn() = LoginManager.signIn(BitmapFactory.decodeResource(app.resources, R.mipmap.ic_launcher))

  @Test
  fun avatarOfTheSignedInAccountSignsItOutWhenTheRiderConfirms() {
    signIn()
    assertEquals("ic_launcher", shown(avatar.drawable))
    avatar.performClick()
    val dialog = ShadowDialog.getLatestDialog()
    // Confirming closes the dialog and signs out, so the default avatar returns.
    dialog.findViewById<View>(R.id.amap_navi_ride_account_logout_confirm).performClick()
    assertFalse(dialog.isShowing)
    assertEquals("amap_navi_unlogin_white", shown(avatar.drawable))
  }

  @Test
  fun avatarAsksOnlyWhileSignedInRestylesTheDialogAtNightAndShowsTheAccountWhenAttachedAgain() {
    LoginManager.signOut()
    avatar.performClick()
    // Signed out, a click opens no dialog.
    assertNull(ShadowDialog.getLatestDialog())
    signIn()
    avatar.performClick()
    val dialog = ShadowDialog.getLatestDialog()
    val title = dialog.findViewById<TextView>(R.id.amap_navi_ride_account_logout_title)
    assertEquals(app.getColor(R.color.amap_navi_ride_account_logout_title_day), title.currentTextColor)
    avatar.setDayNightMode(AMapAccountAvatarView.DAY_NIGHT_MODE_NIGHT)
    assertEquals(app.getColor(R.color.amap_navi_ride_account_logout_title_night), title.currentTextColor)
    dialog.findViewById<View>(R.id.amap_navi_ride_account_logout_cancel).performClick()
    assertFalse(dialog.isShowing)
    assertEquals("ic_launcher", shown(avatar.drawable))
    // Detaching the avatar shows the night default, and reattaching it shows the account again.
    activity.setContentView(View(activity))
    assertEquals("amap_navi_unlogin_black", shown(avatar.drawable))
    activity.setContentView(avatar)
    assertEquals("ic_launcher", shown(avatar.drawable))
    // Resets the sign-in state this test set.
    LoginManager.signOut()
  }
}
