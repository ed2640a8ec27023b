/*
 * Hosts the navigation broadcast-mode controls. These are a group of silence, concise and detail
 * image buttons separated by two dividers, plus a standalone broadcast button. init inflates the
 * layout into this view through c8.a, looks up each child and gives every image button day and
 * night images, each built from a selected and a plain resource name. It then creates the q8
 * presenter around this view. bind and unbind pass straight through to that presenter, which can
 * reach the children through the getters.
 */
package com.amap.api.navi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.col._3nsl.c8;
import com.amap.api.col._3nsl.p8;
import com.amap.api.col._3nsl.q8;
import com.amap.api.navi.R;
import com.amap.api.navi.core.m;
import com.amap.api.navi.custom.j;
import com.amap.api.navi.view.nightmode.NightModeImageView;
import com.amap.api.navi.view.nightmode.NightModeLinearLayout;
import com.amap.api.navi.view.nightmode.NightModeView;

public class BroadcastModeView extends FrameLayout implements j {
    /**
     * Created at the end of init, so it is set before bind or unbind can be called.
     */
    private q8 presenter;
    private NightModeLinearLayout broadcastGroup;
    private NightModeImageView broadcastSilence;
    private NightModeImageView broadcastConcise;
    private NightModeImageView broadcastDetail;
    private NightModeView broadcastDivider1;
    private NightModeView broadcastDivider2;
    private NightModeImageView broadcastButtonView;

    public BroadcastModeView(Context context) {
        super(context);
        this.init(context);
    }

    public BroadcastModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public BroadcastModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    private void init(Context context) {
        // The layout must declare these ids with exactly the field types below, or construction
        // fails with a ClassCastException or a NullPointerException.
        c8.a(context, R.layout.amap_navi_lbs_broadcast_mode_view, this);
        this.broadcastGroup = this.findViewById(R.id.broadcast_btn_group);
        this.broadcastSilence = this.findViewById(R.id.navi_lbs_silence);
        // Each m.a call pairs the "_selected" resource name with the plain one for the same button
        // and theme, so selection and theme can be shown together.
        this.broadcastSilence.setDayModeImage(m.a(context, "btn_broadcast_silence_day_selected", "btn_broadcast_silence_day"));
        this.broadcastSilence.setNightModeImage(m.a(context, "btn_broadcast_silence_night_selected", "btn_broadcast_silence_night"));
        this.broadcastConcise = this.findViewById(R.id.navi_lbs_concise);
        this.broadcastConcise.setDayModeImage(m.a(context, "btn_broadcast_concise_day_selected", "btn_broadcast_concise_day"));
        this.broadcastConcise.setNightModeImage(m.a(context, "btn_broadcast_concise_night_selected", "btn_broadcast_concise_night"));
        this.broadcastDetail = this.findViewById(R.id.navi_lbs_detail);
        this.broadcastDetail.setDayModeImage(m.a(context, "btn_broadcast_detail_day_selected", "btn_broadcast_detail_day"));
        this.broadcastDetail.setNightModeImage(m.a(context, "btn_broadcast_detail_night_selected", "btn_broadcast_detail_night"));
        this.broadcastDivider1 = this.findViewById(R.id.broadcast_divider_1);
        this.broadcastDivider2 = this.findViewById(R.id.broadcast_divider_2);
        this.broadcastButtonView = this.findViewById(R.id.navi_sdk_lbs_broadcast);
        // The standalone button starts with the same concise images as broadcastConcise.
        this.broadcastButtonView.setDayModeImage(m.a(context, "btn_broadcast_concise_day_selected", "btn_broadcast_concise_day"));
        this.broadcastButtonView.setNightModeImage(m.a(context, "btn_broadcast_concise_night_selected", "btn_broadcast_concise_night"));
        // Built only after every child field is filled, so any getter the presenter calls returns
        // a looked-up view.
        this.presenter = new q8(this);
    }

    public void bind(p8 viewData) {
        if (this.presenter != null) {
            // New view data goes to q8.a; the view itself keeps no copy.
            this.presenter.a(viewData);
        }

    }

    public void unbind() {
        if (this.presenter != null) {
            // Releases the presenter's binding through q8.b; the child views stay in place.
            this.presenter.b();
        }

    }

    /**
     * The getters exist so the presenter and callers can restyle or wire the children without
     * looking them up again.
     */
    public NightModeLinearLayout getBroadcastGroup() {
        return this.broadcastGroup;
    }

    public NightModeImageView getBroadcastSilence() {
        return this.broadcastSilence;
    }

    public NightModeImageView getBroadcastConcise() {
        return this.broadcastConcise;
    }

    public NightModeImageView getBroadcastDetail() {
        return this.broadcastDetail;
    }

    public NightModeView getBroadcastDivider1() {
        return this.broadcastDivider1;
    }

    public NightModeView getBroadcastDivider2() {
        return this.broadcastDivider2;
    }

    public NightModeImageView getBroadcastButtonView() {
        return this.broadcastButtonView;
    }
}
