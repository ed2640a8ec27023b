/*
 * Shows the exit-navigation confirmation: a layout with an exit button and a cancel button.
 * Behaviour lives in a t8 presenter created before the layout is inflated. bind sends p8 data to
 * t8.a(p8), startEnterAnimation and startExitAnimation map to t8.a() and t8.b(), and unbind maps
 * to t8.c(). Unlike the other views here, it does not implement j.
 */
package com.amap.api.navi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.col._3nsl.c8;
import com.amap.api.col._3nsl.p8;
import com.amap.api.col._3nsl.t8;
import com.amap.api.navi.R;
import com.amap.api.navi.view.nightmode.NightModeLinearLayout;
import com.amap.api.navi.view.nightmode.NightModeTextView;

public class ExitConfirmView extends FrameLayout {
    private final t8 presenter;
    private NightModeLinearLayout exitConfirmLayout;
    private NightModeTextView exitNaviTv;
    private NightModeTextView cancelNaviTv;

    public ExitConfirmView(Context context) {
        super(context);
        this.presenter = new t8(this);
        this.init(context);
    }

    public ExitConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.presenter = new t8(this);
        this.init(context);
    }

    public ExitConfirmView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.presenter = new t8(this);
        this.init(context);
    }

    private void init(Context context) {
        // Inflates into this view, so the looked-up children are its descendants.
        c8.a(context, R.layout.navi_alert_layout, this);
        this.exitConfirmLayout = this.findViewById(R.id.navi_alert_layout);
        this.exitNaviTv = this.findViewById(R.id.exit_navi_tv);
        this.cancelNaviTv = this.findViewById(R.id.cancel_navi_tv);
    }

    public NightModeLinearLayout getExitConfirmLayout() {
        return this.exitConfirmLayout;
    }

    public void bind(p8 viewData) {
        this.presenter.a(viewData);
    }

    public void unbind() {
        this.presenter.c();
    }

    public void startEnterAnimation() {
        // Entry and exit animations are driven wholly by the presenter; this view only forwards
        // the calls.
        this.presenter.a();
    }

    public void startExitAnimation() {
        this.presenter.b();
    }

    public NightModeTextView getExitNaviTv() {
        return this.exitNaviTv;
    }

    public NightModeTextView getCancelNaviTv() {
        return this.cancelNaviTv;
    }
}
