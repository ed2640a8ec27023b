/*
 * Shows a warning for a restriction on the route that could not be avoided: a sign whose
 * background depends on the restriction type, and an optional distance to the car. bind first
 * hides the view for null data, when v() or u() is true, or when m() equals 3. Otherwise
 * updateData fills the content from NaviInfo, and updateForbiddenViewParam sets the top and left
 * margins from the layout state in p8. Night mode is applied only when it changes, tracked by a
 * nullable Boolean.
 */
package com.amap.api.navi.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.col._3nsl.c8;
import com.amap.api.col._3nsl.p8;
import com.amap.api.col._3nsl.y7;
import com.amap.api.navi.R;
import com.amap.api.navi.custom.j;
import com.amap.api.navi.model.AMapNotAvoidInfo;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.view.nightmode.NightModeTextView;

public class ForbiddenView extends FrameLayout implements j {
    private TextView forbiddenTextTitle;
    private NightModeTextView forbiddenTextDistance;
    /**
     * Boxed so that null can mean no mode applied yet, which forces the first updateNightMode call
     * to apply it.
     */
    private Boolean isNight;

    public ForbiddenView(Context context) {
        super(context);
        this.init(context);
    }

    public ForbiddenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public ForbiddenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    private void init(Context context) {
        c8.a(context, R.layout.amap_navi_lbs_forbidden_view, this);
        this.forbiddenTextTitle = this.findViewById(R.id.navi_sdk_lbs_navi_text_forbidden);
        this.forbiddenTextDistance = this.findViewById(R.id.navi_sdk_lbs_navi_text_forbidden_label);
    }

    private void updateData(p8 viewData) {
        NaviInfo naviInfo = viewData.i();
        // Hides the view when there is no info or it is invalid, even though bind has just made it
        // visible. The margin update in bind still runs afterwards.
        if (naviInfo == null || naviInfo.getNotAvoidInfo() == null || !naviInfo.getNotAvoidInfo().isValid()) {
            this.setVisibility(GONE);
            return;
        }

        this.setVisibility(VISIBLE);
        this.updateNightMode(viewData.z());
        AMapNotAvoidInfo notAvoidInfo = naviInfo.getNotAvoidInfo();
        // Keeps the previous background when getLimitDrawable returns null for this type.
        Drawable backgroundDrawable = AMapNotAvoidInfo.getLimitDrawable(this.getContext(), notAvoidInfo.type);
        if (backgroundDrawable != null) {
            this.forbiddenTextTitle.setBackground(backgroundDrawable);
        }

        // A distance of zero or less hides the distance label instead of showing an empty or
        // negative value.
        if (notAvoidInfo.distToCar > 0) {
            this.forbiddenTextDistance.setVisibility(VISIBLE);
            this.forbiddenTextDistance.setText(y7.a(notAvoidInfo.distToCar));
        } else {
            this.forbiddenTextDistance.setVisibility(GONE);
        }
    }

    private void updateForbiddenViewParam(p8 viewData, Context context) {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        // Only margin-capable layout params can carry the offsets; otherwise the position is left
        // unchanged.
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;
        int eyrieViewHeight = 0;
        // Extra height from the eyrie cross view is added only when v() is true and y() is false.
        if (viewData.v() && !viewData.y()) {
            Rect eyrieRect = viewData.a().getEyrieCrossVertical();
            if (eyrieRect != null) {
                eyrieViewHeight = eyrieRect.bottom;
            } else {
                // Fallback when no rectangle is given: 40% of n() minus y7.a(context, 1). For n()
                // = 1000 that is 400 minus y7.a(context, 1).
                eyrieViewHeight = (int)(0.4 * viewData.n()) - y7.a(context, 1);
            }
        }

        if (viewData.B()) {
            // When B() is true the offset also depends on r(): for r() = 12 the value passed is
            // (int)(12 + 36) = 48, versus a fixed 6 otherwise.
            marginLayoutParams.topMargin = eyrieViewHeight + y7.a(context, (int)(viewData.r() + 36.0F));
        } else {
            marginLayoutParams.topMargin = eyrieViewHeight + y7.a(context, 6);
        }

        marginLayoutParams.leftMargin = y7.a(context, 18);
        // Reapplies the same params object so the margin changes take effect.
        this.setLayoutParams(layoutParams);
    }

    private void updateNightMode(boolean isNight) {
        // Skips the call when the mode is unchanged; the Boolean is unboxed only after the null
        // check.
        if (this.isNight == null || this.isNight != isNight) {
            this.isNight = isNight;
            this.forbiddenTextDistance.processNightMode(isNight);
        }
    }

    public void bind(p8 viewData) {
        // m() equal to 3, v() true or u() true all hide the sign, as does null data.
        if (viewData == null || viewData.v() || viewData.u() || viewData.m() == 3) {
            this.setVisibility(GONE);
            return;
        }

        this.setVisibility(VISIBLE);
        this.updateData(viewData);
        this.updateForbiddenViewParam(viewData, this.getContext());
    }

    public void unbind() {
        // Only hides the view; the cached night mode is kept, so rebinding in the same mode skips
        // processNightMode.
        this.setVisibility(GONE);
    }
}
