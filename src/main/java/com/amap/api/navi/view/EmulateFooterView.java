/*
 * Inflates the simulated-navigation footer: a container with a back button, a right-hand continue
 * button and a speed text. It hands that view to an s8 presenter. Unlike BroadcastModeView, the
 * presenter is final and created before init runs, so it exists even while the layout is inflated.
 * bind passes p8 data to s8.a, unbind calls s8.a(), and the getters let the presenter reach the
 * children.
 */
package com.amap.api.navi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.col._3nsl.c8;
import com.amap.api.col._3nsl.p8;
import com.amap.api.col._3nsl.s8;
import com.amap.api.navi.R;
import com.amap.api.navi.custom.j;
import com.amap.api.navi.view.nightmode.NightModeLinearLayout;
import com.amap.api.navi.view.nightmode.NightModeTextView;

public class EmulateFooterView extends FrameLayout implements j {
    private final s8 presenter;
    private NightModeLinearLayout emulatorContainer;
    private NightModeTextView simNaviBackView;
    private NightModeTextView simNaviRightView;
    private DynamicTextView emulatorSpeedText;

    public EmulateFooterView(Context context) {
        super(context);
        // Each constructor creates the presenter before init, so the field is never null once
        // construction returns.
        this.presenter = new s8(this);
        this.init(context);
    }

    public EmulateFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.presenter = new s8(this);
        this.init(context);
    }

    public EmulateFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.presenter = new s8(this);
        this.init(context);
    }

    private void init(Context context) {
        c8.a(context, R.layout.ae_simnavi_port_footer, this);
        this.emulatorContainer = this.findViewById(R.id.emulator_container);
        this.simNaviBackView = this.findViewById(R.id.exit_navigation_sim);
        this.simNaviRightView = this.findViewById(R.id.autonavi_continue_navi);
        // The speed text is a DynamicTextView, unlike the night-mode text views beside it; the
        // layout must use that type for this id.
        this.emulatorSpeedText = this.findViewById(R.id.autonavi_speed_mode);
    }

    public void bind(p8 viewData) {
        this.presenter.a(viewData);
    }

    public void unbind() {
        // The no-argument overload of s8.a releases the binding; the one-argument overload in bind
        // applies data.
        this.presenter.a();
    }

    public NightModeLinearLayout getEmulatorContainer() {
        return this.emulatorContainer;
    }

    public NightModeTextView getSimNaviBackView() {
        return this.simNaviBackView;
    }

    public NightModeTextView getSimNaviRightView() {
        return this.simNaviRightView;
    }

    public DynamicTextView getEmulatorSpeedText() {
        return this.emulatorSpeedText;
    }
}
