/*
 * Lets the user pick days of the week from the weekday_select layout, with seven day toggles plus
 * an everyday toggle. Each day is a WeekdayItem in mWeekdayMap, keyed by its button id, holding
 * its Weekday, its image and whether it is picked; the day's text label routes to the same item.
 * onClick flips one day or, for everyday, picks or clears all days, and checkSelectAll keeps the
 * everyday image in step with whether all seven are picked. setWeekday loads an existing choice
 * and getSelectList reads the result back.
 */
package com.ralrolio.dp11r.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralrolio.dp11r.R;
import com.ralrolio.dp11r.module.Timer.Weekday;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeekdaySelectView extends FrameLayout implements View.OnClickListener {

    private View mRootView;
    /**
     * Button id to day state; the text label ids are not keys, so onClick maps them to their
     * button id first.
     */
    private HashMap<Integer, WeekdayItem> mWeekdayMap;

    public WeekdaySelectView(Context context) {
        this(context, null);
    }

    public WeekdaySelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekdaySelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initView must run first because every lookup below searches mRootView.
        initView();
        
        ImageView view = (ImageView)mRootView.findViewById(R.id.btn_everyday);
        view.setOnClickListener(this);
        
        mWeekdayMap = new HashMap<Integer, WeekdayItem>();
        ImageView mon_view = (ImageView)mRootView.findViewById(R.id.btn_mon);
        WeekdayItem mon = new WeekdayItem(Weekday.MON,mon_view,false);
        mon_view.setOnClickListener(this);
        mRootView.findViewById(R.id.text_mon).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_mon, mon);

        ImageView tue_view = (ImageView)mRootView.findViewById(R.id.btn_tue);
        tue_view.setOnClickListener(this);
        WeekdayItem tue = new WeekdayItem(Weekday.TUE,tue_view,false);
        mRootView.findViewById(R.id.text_tue).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_tue, tue);
        
        ImageView wed_view = (ImageView)mRootView.findViewById(R.id.btn_wed);
        wed_view.setOnClickListener(this);
        WeekdayItem wed = new WeekdayItem(Weekday.WED,wed_view,false);
        mRootView.findViewById(R.id.text_wed).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_wed, wed);
        
        ImageView thu_view = (ImageView)mRootView.findViewById(R.id.btn_thu);
        thu_view.setOnClickListener(this);
        WeekdayItem thu = new WeekdayItem(Weekday.THU,thu_view,false);
        mRootView.findViewById(R.id.text_thu).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_thu, thu);
        
        ImageView fri_view = (ImageView)mRootView.findViewById(R.id.btn_fri);
        fri_view.setOnClickListener(this);
        WeekdayItem fri = new WeekdayItem(Weekday.FRI,fri_view,false);
        mRootView.findViewById(R.id.text_fri).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_fri, fri);

        ImageView sat_view = (ImageView)mRootView.findViewById(R.id.btn_sat);
        sat_view.setOnClickListener(this);
        WeekdayItem sat = new WeekdayItem(Weekday.SAT,sat_view,false);
        mRootView.findViewById(R.id.text_sat).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_sat, sat);
        
        ImageView sun_view = (ImageView)mRootView.findViewById(R.id.btn_sun);
        sun_view.setOnClickListener(this);
        WeekdayItem sun = new WeekdayItem(Weekday.SUN,sun_view,false);
        mRootView.findViewById(R.id.text_sun).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_sun, sun);
    }

    

    private void initView() {
        mRootView = LayoutInflater.from(getContext()).inflate(R.layout.weekday_select, null);
        addView(mRootView);
    }

    @Override
    public void onClick(View v) {
        WeekdayItem item = null;
        // Both a day's image and its text label toggle the same item, so tapping either one flips
        // that day.
        switch (v.getId()) {
            case R.id.btn_everyday:
                ImageView everyday = (ImageView)v;
                // If all seven days are picked the everyday tap clears them all, otherwise it
                // picks them all; e.g. with Mon to Sat picked and Sun not, it picks all seven.
                if(checkSelectAll()){
                    everyday.setImageResource(R.drawable.btn_unselect);
                    setWeekdayAll(false);
                }else {
                    everyday.setImageResource(R.drawable.btn_selected);
                    setWeekdayAll(true); 
                }
                break;
            case R.id.btn_mon:
            case R.id.text_mon:
                item = mWeekdayMap.get(R.id.btn_mon);
                break;
            case R.id.btn_tue:
            case R.id.text_tue:
                item = mWeekdayMap.get(R.id.btn_tue);
                break;
            case R.id.btn_wed:
            case R.id.text_wed:
                item = mWeekdayMap.get(R.id.btn_wed);
                break;
            case R.id.btn_thu:
            case R.id.text_thu:
                item = mWeekdayMap.get(R.id.btn_thu);
                break;
            case R.id.btn_fri:
            case R.id.text_fri:
                item = mWeekdayMap.get(R.id.btn_fri);
                break;
            case R.id.btn_sat:
            case R.id.text_sat:
                item = mWeekdayMap.get(R.id.btn_sat);
                break;
            case R.id.btn_sun:
            case R.id.text_sun:
                item = mWeekdayMap.get(R.id.btn_sun);
                break;
            default:
                break;
        }
        if(item != null){
            if(item.isSelect){
                item.isSelect = false;
                item.view.setImageResource(R.drawable.btn_unselect);
            }else{
                item.isSelect = true;
                item.view.setImageResource(R.drawable.btn_selected);
            }
            // Refreshes the everyday image after a single day changes, so unpicking one day from a
            // full week shows everyday as off.
            checkSelectAll();
        }
    }

    private boolean checkSelectAll(){
        boolean is_select_all = true;
        ImageView everyday = (ImageView)mRootView.findViewById(R.id.btn_everyday);
        // Once one unpicked day sets the flag false it stays false, since the first branch needs
        // the flag already true; with all seven picked it ends true.
        for(WeekdayItem  item : mWeekdayMap.values()){
            if(is_select_all&&item.isSelect){
                is_select_all = true;
            }else {
                is_select_all = false;
            }
        }
        if(is_select_all){
            everyday.setImageResource(R.drawable.btn_selected);
        }else {
            everyday.setImageResource(R.drawable.btn_unselect);
        }
        return is_select_all;
    }
    
    /**
     * Sets state and image together for every day, so isSelect and the shown image stay in step.
     */
    private void setWeekdayAll(boolean selected){
        for(WeekdayItem  item : mWeekdayMap.values()){
            item.isSelect = selected;
            if(selected){
                item.view.setImageResource(R.drawable.btn_selected);
            }else {
                item.view.setImageResource(R.drawable.btn_unselect);
            }
        }
    }
    
    /**
     * Only adds picks: days not in the list keep whatever state they had, and the everyday image
     * is left as it is until checkSelectAll next runs. Each Weekday is matched by scanning all
     * seven items.
     */
    public void setWeekday(List<Weekday> weekdays){
        for(Weekday weekday : weekdays){
            for(WeekdayItem  item : mWeekdayMap.values()){
                if(item.weekday==weekday){
                    item.isSelect = true;
                    item.view.setImageResource(R.drawable.btn_selected);
                }
            }
        }
    }
    
    /**
     * Order follows the HashMap's iteration over button ids, not weekday order; an empty list
     * means no day is picked.
     */
    public List<Weekday> getSelectList(){
        ArrayList<Weekday> list = new ArrayList<Weekday>();
        for(WeekdayItem  item : mWeekdayMap.values()){
            if(item.isSelect){
               list.add(item.weekday); 
            }
        }
        return list;
    }


    /**
     * Plain holder whose private fields are read and written directly by the enclosing view.
     */
    class WeekdayItem{
        private Weekday weekday;
        private ImageView view;
        /**
         * Starts false and changes only through onClick, setWeekdayAll and setWeekday.
         */
        private boolean isSelect;
        
        WeekdayItem(Weekday weekday,ImageView view,boolean isSelect){
            this.weekday = weekday;
            this.view = view;
        }
    }
}
