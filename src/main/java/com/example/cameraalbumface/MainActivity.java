/*
 * Hosts three pages in a ViewPager, in this order: CalcuFragment, FaceStoreFragment and
 * CountFragment. Each page has a button that jumps to it. After each page change, the pager
 * adapter recolors the buttons so the current page's button stands out. The back key is taken over
 * so that the activity finishes only on a second press within two seconds of the first.
 */
package com.example.cameraalbumface;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    Button buttonCalcuFrag;
    Button buttonFaceStoreFrag;
    Button buttonCountFrag;

    ViewPager mViewPager;
    List<Fragment> fragmentList;
    CalcuFragment calcuFragment;
    FaceStoreFragment faceStoreFragment;
    CountFragment countFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        buttonCalcuFrag = findViewById(R.id.btn_calcu_frag);
        buttonFaceStoreFrag = findViewById(R.id.btn_face_store_frag);
        buttonCountFrag= findViewById(R.id.btn_count_frag);

        // The listeners read mViewPager, which is assigned further down in onCreate. This works
        // because clicks are handled only after onCreate returns.
        buttonCalcuFrag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0, true); //点击按钮的时候切换到对应的Fragment
            }
        });
        buttonFaceStoreFrag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1, true);
            }
        });
        buttonCountFrag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(2, true);
            }
        });


        mViewPager = findViewById(R.id.viewpager);
        // List order sets the page index: 0, 1 and 2 match the buttons above and the cases in
        // finishUpdate.
        fragmentList = new ArrayList<>();
        calcuFragment = new CalcuFragment();
        faceStoreFragment = new FaceStoreFragment();
        countFragment = new CountFragment();
        fragmentList.add(calcuFragment);
        fragmentList.add(faceStoreFragment);
        fragmentList.add(countFragment);
        mViewPager.setAdapter(new MyFragStatePagerAdapter(getSupportFragmentManager()));
    }

    class MyFragStatePagerAdapter extends FragmentStatePagerAdapter{

        MyFragStatePagerAdapter(FragmentManager fm){
            super(fm);
        }

        /**
         * Returns the instances built in onCreate rather than new ones, so every call for a
         * position yields the same fragment object.
         */
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            switch (mViewPager.getCurrentItem())
            {
                case 0:
                    buttonCalcuFrag.setBackgroundColor(Color.parseColor("#1c783b"));
                    buttonFaceStoreFrag.setBackgroundColor(Color.parseColor("#cccccc"));
                    buttonCountFrag.setBackgroundColor(Color.parseColor("#cccccc"));
                    break;
                case 1:
                    buttonCalcuFrag.setBackgroundColor(Color.parseColor("#cccccc"));
                    buttonFaceStoreFrag.setBackgroundColor(Color.parseColor("#1c783b"));
                    buttonCountFrag.setBackgroundColor(Color.parseColor("#cccccc"));
                    break;
                case 2:
                    buttonCalcuFrag.setBackgroundColor(Color.parseColor("#cccccc"));
                    buttonFaceStoreFrag.setBackgroundColor(Color.parseColor("#cccccc"));
                    buttonCountFrag.setBackgroundColor(Color.parseColor("#1c783b"));
                    break;
            }
        }


    }

    private long clickTime = 0; //记录按下返回键的时间

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean dealKeyEvent = false;
        // Returning true for the back key keeps the default back handling from running. Every
        // other key goes to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            exit();
            dealKeyEvent = true;
        }else{
            dealKeyEvent = super.onKeyDown(keyCode,event);
        }
        return dealKeyEvent;
    }

    /**
     * Two-press exit. A press more than 2000 ms after the recorded time shows a toast and records
     * the new time; a press within 2000 ms finishes. Example: a press at 50000 with clickTime 0
     * gives a toast and sets clickTime to 50000. A press at 51200 (1200 ms later) finishes. A
     * press at 53000 instead (3000 ms later) shows the toast again.
     */
    private void exit(){
        if(System.currentTimeMillis() - clickTime > 2000){
            Toast.makeText(this, "再按一次退出ai算颜值",Toast.LENGTH_SHORT).show();
            clickTime = System.currentTimeMillis();
        }else{
            finish();
        }
    }
}
