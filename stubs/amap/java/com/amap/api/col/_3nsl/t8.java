// Stand-in for the AMap SDK's internal t8: ExitConfirmView's presenter. Binding styles it by day
// or night; the enter animation slides the panel in, the exit animation slides it out and then
// hides the view; unbinding hides it at once.
package com.amap.api.col._3nsl;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.amap.api.navi.R;
import com.amap.api.navi.view.ExitConfirmView;

public class t8 {
  private final ExitConfirmView view;

  public t8(ExitConfirmView view) {
    this.view = view;
  }

  public void a(p8 data) {
    boolean night = data.z();
    view.getExitConfirmLayout().processNightMode(night);
    view.getExitNaviTv().processNightMode(night);
    view.getCancelNaviTv().processNightMode(night);
  }

  public void a() {
    view.setVisibility(View.VISIBLE);
    view.getExitConfirmLayout().startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.amap_navi_exit_confirm_in));
  }

  public void b() {
    Animation out = AnimationUtils.loadAnimation(view.getContext(), R.anim.amap_navi_exit_confirm_out);
    out.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {}

      @Override
      public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {}
    });
    view.getExitConfirmLayout().startAnimation(out);
  }

  public void c() {
    view.getExitConfirmLayout().clearAnimation();
    view.setVisibility(View.GONE);
  }
}
