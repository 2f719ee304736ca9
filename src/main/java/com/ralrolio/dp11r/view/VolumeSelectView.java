/*
 * Shows a three-level volume picker (low, mid, high) from the volume_select layout and keeps the
 * chosen level as 1, 2 or 3 in mVolume. Clicks on a level area and setVolume both store the level
 * and then call updateView, which swaps the three indicator images so only the chosen level looks
 * selected.
 */
package com.ralrolio.dp11r.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralrolio.dp11r.R;

public class VolumeSelectView extends FrameLayout implements View.OnClickListener {

    private View mRootView;

    private ImageView mHighSelect;
    private ImageView mMidSelect;
    private ImageView mLowSelect;

    /**
     * 1 is low, 2 mid, 3 high; starts at 1 and is read back with getVolume.
     */
    private int mVolume;

    public VolumeSelectView(Context context) {
        this(context, null);
    }

    public VolumeSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolumeSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        mVolume = 1;
    }

    /**
     * No range check: a value outside 1 to 3 is stored and returned by getVolume, and updateView
     * then shows all levels unselected.
     */
    public void setVolume(int volume) {
        mVolume = volume;
        updateView();
    }

    private void initView() {
        mRootView = LayoutInflater.from(getContext()).inflate(R.layout.volume_select, null);
        View highview = mRootView.findViewById(R.id.config_high);
        highview.setOnClickListener(this);
        View midview = mRootView.findViewById(R.id.config_mid);
        midview.setOnClickListener(this);
        View lowview = mRootView.findViewById(R.id.config_low);
        lowview.setOnClickListener(this);
        
        mHighSelect = (ImageView)mRootView.findViewById(R.id.config_high_select);
        mMidSelect = (ImageView)mRootView.findViewById(R.id.config_mid_select);
        mLowSelect = (ImageView)mRootView.findViewById(R.id.config_low_select);
        addView(mRootView);
    }

    @Override
    public void onClick(View v) {
        // Maps the clicked area to its level; an unknown id keeps the current level but still
        // redraws.
        switch (v.getId()) {
            case R.id.config_low:
                mVolume = 1;
                break;
            case R.id.config_mid:
                mVolume = 2;
                break;
            case R.id.config_high:
                mVolume = 3;
                break;
            default:
                break;
        }
        updateView();
    }

    private void updateView() {
        // Resets all three to unselected first so the previous choice is cleared; e.g. going from
        // 3 to 1 turns high off before low is lit.
        mHighSelect.setImageResource(R.drawable.btn_volume_h_unselect);
        mMidSelect.setImageResource(R.drawable.btn_volume_m_unselect);
        mLowSelect.setImageResource(R.drawable.btn_volume_l_unselect);
        
        switch (mVolume) {
            case 1:
            	mLowSelect.setImageResource(R.drawable.btn_volume_l_selected);
                break;
            case 2:
            	mMidSelect.setImageResource(R.drawable.btn_volume_m_selected);
                break;
            case 3:
            	mHighSelect.setImageResource(R.drawable.btn_volume_h_selected);
                break;
            default:
                break;
        }
    }

    public int getVolume() {
        return mVolume;
    }
}
