/*
 * Drives a four-step navigation bar (Source, Style, Preview, Production) for an ActivityBase host.
 * The current step comes either from the host's activity class or from an explicit stage, and it
 * restyles, focuses and enables the step buttons found through the host's view hierarchy. setStage
 * also records the furthest stage reached on the ProjectList application object and only ever
 * moves it forward. Button clicks are mapped back to stages by NavigationStage.fromId and handed
 * to the registered listener; clicking does not change the bar's own stage. Click listeners are
 * attached the first time setStage runs, so the buttons must already be in the host's content view
 * by then.
 */
package com.torletro.PowerDirectorMobile.Navigator;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.torletro.PowerDirectorMobile.ActivityBase;
import com.torletro.PowerDirectorMobile.MediaPicker;
import com.torletro.PowerDirectorMobile.PreviewPage;
import com.torletro.PowerDirectorMobile.ThemePicker;
import com.torletro.pdr.DRA131008_01.R;
import com.torletro.projectlist.ProjectList;

public class NavigationBar implements View.OnClickListener {
    public static final String TAG = "NavigationBar";

    private View mView;
    private ActivityBase mHost;
    private NavigationStage mStage;
    private OnStageChagnedListener mOnStageChagnedListener;

    /**
     * Inflates a fresh bar view that is not attached anywhere; the caller must place getView() in
     * the host layout before setStage, because buttons are looked up through mHost.findViewById,
     * not through mView.
     */
    public NavigationBar(ActivityBase host) {
        mHost = host;
        init();
    }

    /**
     * Wraps a bar view the caller already has, without inflating anything.
     */
    public NavigationBar(ActivityBase host, View view) {
        mHost = host;
        mView = view;
    }

    public void setOnStageChagnedListener(OnStageChagnedListener listener) {
        mOnStageChagnedListener = listener;
    }

    public void init() {
        mView = mHost.getLayoutInflater().inflate(R.layout.navigation_bar, null);
    }

    /**
     * Picks the stage from the host's concrete class; any other host type leaves the bar
     * untouched.
     */
    public void setStage() {
        if (mHost instanceof MediaPicker) {
            setStage(NavigationStage.Source);
        }
        else if (mHost instanceof ThemePicker) {
            setStage(NavigationStage.Style);
        }
        else if (mHost instanceof PreviewPage) {
            setStage(NavigationStage.Preview);
        }
    }

    public void setStage(NavigationStage stage) {
        // mStage is null only before the first successful setStage, so the button listeners are
        // attached exactly once.
        if (mStage == null) {
            initBtnClickListener();
        }

        // The application object must be a ProjectList, or this cast throws. The recorded stage
        // only advances: with Preview recorded, setStage(Style) compares ordinal 1 with 2 and
        // leaves Preview stored, while the bar itself still shows Style.
        ProjectList project = (ProjectList)mHost.getApplication();
        NavigationStage projectStage = project.getStage();
        if (projectStage == null
                || stage.ordinal() > project.getStage().ordinal()) {
            project.setStage(stage);
        }

        // Repeating the current stage skips restyling, which avoids redundant drawable loads and
        // focus requests.
        if (mStage != stage) {
            mStage = stage;
            setButtonStage(stage);
        }
    }

    private void initBtnClickListener() {
        mHost.findViewById(R.id.step_source).setOnClickListener(this);
        mHost.findViewById(R.id.step_style).setOnClickListener(this);
        mHost.findViewById(R.id.step_preview).setOnClickListener(this);
        mHost.findViewById(R.id.step_production).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mOnStageChagnedListener != null) {
            // Clicks from views other than the four step buttons map to null and are dropped.
            NavigationStage stage = NavigationStage.fromId(v.getId());
            if (stage != null) {
                mOnStageChagnedListener.onStageChanged(stage);
            }
        }
    }

    /**
     * Each stage focuses its own button and enables every step up to the next one: Source enables
     * Source and Style, Style adds Preview, and Preview and Production enable all four.
     */
    private void setButtonStage(NavigationStage stage) {
        switch (stage) {
        case Source:{
            Log.d(TAG, " setButtonStage Source");
            setButtonFocused(R.id.step_source, true);
            setButtonFocused(R.id.step_style, false);
            setButtonFocused(R.id.step_preview, false);
            setButtonFocused(R.id.step_production, false);
            setButtonEnabled(R.id.step_source, true);
            setButtonEnabled(R.id.step_style, true);
            setButtonEnabled(R.id.step_preview, false);
            setButtonEnabled(R.id.step_production, false);
            break;
        }
        case Style:{
            Log.d(TAG, " setButtonStage Style");
            setButtonFocused(R.id.step_source, false);
            setButtonFocused(R.id.step_style, true);
            setButtonFocused(R.id.step_preview, false);
            setButtonFocused(R.id.step_production, false);
            setButtonEnabled(R.id.step_source, true);
            setButtonEnabled(R.id.step_style, true);
            setButtonEnabled(R.id.step_preview, true);
            setButtonEnabled(R.id.step_production, false);
            break;
        }
        case Preview:{
            Log.d(TAG, " setButtonStage Preview");
            setButtonFocused(R.id.step_source, false);
            setButtonFocused(R.id.step_style, false);
            setButtonFocused(R.id.step_preview, true);
            setButtonFocused(R.id.step_production, false);
            setButtonEnabled(R.id.step_source, true);
            setButtonEnabled(R.id.step_style, true);
            setButtonEnabled(R.id.step_preview, true);
            setButtonEnabled(R.id.step_production, true);
            break;
        }
        case Production:{
            Log.d(TAG, " setButtonStage Production");
            setButtonFocused(R.id.step_source, false);
            setButtonFocused(R.id.step_style, false);
            setButtonFocused(R.id.step_preview, false);
            setButtonFocused(R.id.step_production, true);
            setButtonEnabled(R.id.step_source, true);
            setButtonEnabled(R.id.step_style, true);
            setButtonEnabled(R.id.step_preview, true);
            setButtonEnabled(R.id.step_production, true);
            break;
        }
        }
    }

    /**
     * Selected state mirrors enabled state, so background selectors treat a reachable step as
     * selected; a missing button is logged and skipped.
     */
    private void setButtonEnabled(int id, boolean enabled) {
        Button btn = (Button)mHost.findViewById(id);
        if (btn == null) {
            Log.w(TAG, "Can't find id = " + id);
            return;
        }
        btn.setEnabled(enabled);
        btn.setSelected(enabled);
    }

    /**
     * A focused button gets its _p drawable and requests focus, and an unfocused one gets its _n
     * drawable and drops focus; the drawables are loaded through mView's context, so mView must be
     * set.
     */
    private void setButtonFocused(int id, boolean focused) {
        Button btn = (Button)mHost.findViewById(id);
        if (btn == null) {
            Log.w(TAG, "Can't find id = " + id);
            return;
        }
        btn.setFocusable(focused);
        btn.setFocusableInTouchMode(focused);
        if (focused) {
            switch (id) {
                case R.id.step_source:
                    btn.setBackground(getView().getContext().getResources().getDrawable(R.drawable.navi_source_p));
                    break;
                case R.id.step_style:
                    btn.setBackground(getView().getContext().getResources().getDrawable(R.drawable.navi_style_p));
                    break;
                case R.id.step_preview:
                    btn.setBackground(getView().getContext().getResources().getDrawable(R.drawable.navi_preview_p));
                    break;
                case R.id.step_production:
                    btn.setBackground(getView().getContext().getResources().getDrawable(R.drawable.navi_production_p));
                    break;
            }
            // requestFocus returns false when the button is not yet in a window or cannot take
            // focus, hence the hint about setContentView.
            boolean ret = btn.requestFocus();
            if (!ret) {
                Log.w(TAG, "requestFocus failed! Please call setContentView() first.");
            }
        } else {
            switch (id) {
                case R.id.step_source:
                    btn.setBackground(getView().getContext().getResources().getDrawable(R.drawable.navi_source_n));
                    break;
                case R.id.step_style:
                    btn.setBackground(getView().getContext().getResources().getDrawable(R.drawable.navi_style_n));
                    break;
                case R.id.step_preview:
                    btn.setBackground(getView().getContext().getResources().getDrawable(R.drawable.navi_preview_n));
                    break;
                case R.id.step_production:
                    btn.setBackground(getView().getContext().getResources().getDrawable(R.drawable.navi_production_n));
                    break;
            }
            btn.clearFocus();
        }
    }

    public View getView() {
        return mView;
    }

    public interface OnStageChagnedListener {
        public void onStageChanged(NavigationStage stage);
    }

    /**
     * Declaration order matters, because setStage compares ordinals to decide which stage is
     * further along.
     */
    public enum NavigationStage {
        Source,
        Style,
        Preview,
        Production,
        ;

        /**
         * Returns null for any id that is not one of the four step buttons; callers must check for
         * it.
         */
        static NavigationStage fromId(int id) {
            NavigationStage stage;
            switch (id) {
            case R.id.step_source:
                stage = NavigationStage.Source;
                break;
            case R.id.step_style:
                stage = NavigationStage.Style;
                break;
            case R.id.step_preview:
                stage = NavigationStage.Preview;
                break;
            case R.id.step_production:
                stage = NavigationStage.Production;
                break;
            default:
                stage = null;
                break;
            }
            return stage;
        }
    }
}
