/*
 * Shows the rows of the Face table in FaceStore.db as a list, and lets the user sort them by id,
 * age or beauty, each descending or ascending. The int order holds the active sort as 1 to 6. The
 * three button handlers change it, onResume replays it, and setUserVisibleHint resets it. Each of
 * these paths relabels the buttons and calls searchFaceStore, which reloads the static
 * faceInfoList and rebuilds the list adapter. Tapping a row opens FaceActivity with that row's
 * index.
 */
package com.example.cameraalbumface;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class FaceStoreFragment extends Fragment{

    MyDatabaseHelper dbHelper;
    SQLiteDatabase db;
    ListView listView;

    /**
     * Static, so it can be reached without an instance of this fragment. It is replaced by a fresh
     * list on every query, so an index into it matches only the order of the latest query.
     */
    static List<FaceInfo> faceInfoList;

    View view;

    /**
     * Active sort: 1 id desc, 2 id asc, 3 age desc, 4 age asc, 5 beauty desc, 6 beauty asc.
     * onCreateView sets it to 1, so onResume always finds one of its six cases.
     */
    int order;

    Button orderById, orderByAge, orderByBeauty;

    /**
     * Every query selects the same four columns, which searchFaceStore looks up by name, so
     * renaming a column here means renaming it there too.
     */
    String sqlOrderByIdDesc = "select picture, age, beauty, date from Face order by id desc";
    String sqlOrderByIdAsc = "select picture, age, beauty, date from Face order by id asc";
    String sqlOrderByAgeDesc = "select picture, age, beauty, date from Face order by age desc";
    String sqlOrderByAgeAsc = "select picture, age, beauty, date from Face order by age asc";
    String sqlOrderByBeautyDesc = "select picture, age, beauty, date from Face order by beauty desc";
    String sqlOrderByBeautyAsc = "select picture, age, beauty, date from Face order by beauty asc";

    /**
     * Index of the first visible row, saved when a row is tapped and restored in onResume.
     */
    int startPosition;

    @Override
    public void onResume(){
        super.onResume();
        // Re-runs the current sort when the fragment resumes, so rows added or changed meanwhile
        // show up. The arrow in a label marks the sorted column and its direction.
        if(order == 1){
            orderById.setText("按时间排序↓");
            orderByAge.setText("按年龄排序");
            orderByBeauty.setText("按颜值排序");
            searchFaceStore(sqlOrderByIdDesc);
        }
        if(order == 2){
            orderById.setText("按时间排序↑");
            orderByAge.setText("按年龄排序");
            orderByBeauty.setText("按颜值排序");
            searchFaceStore(sqlOrderByIdAsc);
        }
        if(order == 3){
            orderById.setText("按时间排序");
            orderByAge.setText("按年龄排序↓");
            orderByBeauty.setText("按颜值排序");
            searchFaceStore(sqlOrderByAgeDesc);
        }
        if(order == 4){
            orderById.setText("按时间排序");
            orderByAge.setText("按年龄排序↑");
            orderByBeauty.setText("按颜值排序");
            searchFaceStore(sqlOrderByAgeAsc);
        }
        if(order == 5){
            orderById.setText("按时间排序");
            orderByAge.setText("按年龄排序");
            orderByBeauty.setText("按颜值排序↓");
            searchFaceStore(sqlOrderByBeautyDesc);
        }
        if(order == 6){
            orderById.setText("按时间排序");
            orderByAge.setText("按年龄排序");
            orderByBeauty.setText("按颜值排序↑");
            searchFaceStore(sqlOrderByBeautyAsc);
        }
        // Must come after searchFaceStore, which assigns listView and replaces its adapter.
        listView.setSelection(startPosition); //Activity切换回来的时候使listview回到原来的位置
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The flag is a static field on CalcuFragment. When it is set and this page becomes
        // visible, the list reloads in the default id-descending order, and the flag is cleared so
        // later visits keep the user's chosen sort.
        if(isVisibleToUser && CalcuFragment.faceStoreNeedUpdate){
            orderById.setText("按时间排序↓");
            orderByAge.setText("按年龄排序");
            orderByBeauty.setText("按颜值排序");
            searchFaceStore(sqlOrderByIdDesc);
            order = 1;
            CalcuFragment.faceStoreNeedUpdate = false;
        }
    }


    /*生命周期方法：创建Fragment视图时调用*/
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_face_store, container, false);

        // Opens FaceStore.db at schema version 2 through the helper. The database must be open
        // before the first searchFaceStore call below.
        dbHelper = new MyDatabaseHelper(getActivity(),"FaceStore.db", null, 2);
        db = dbHelper.getWritableDatabase();

        orderById = view.findViewById(R.id.order_by_id);
        orderByAge = view.findViewById(R.id.order_by_age);
        orderByBeauty = view.findViewById(R.id.order_by_beauty);

        orderById.setText("按时间排序↓");
        orderByAge.setText("按年龄排序");
        orderByBeauty.setText("按颜值排序");

        searchFaceStore(sqlOrderByIdDesc);
        order = 1;

        // Each button toggles its own column. A tap on a column that is not already sorted
        // descending sorts it descending; a tap on a column already sorted descending switches it
        // to ascending. For example, from order 3 (age desc) a tap on time gives 1, a second tap
        // on time gives 2, and a third gives 1 again.
        orderById.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(order==1){
                    orderById.setText("按时间排序↑");
                    orderByAge.setText("按年龄排序");
                    orderByBeauty.setText("按颜值排序");
                    searchFaceStore(sqlOrderByIdAsc);
                    order = 2;
                }else{
                    orderById.setText("按时间排序↓");
                    orderByAge.setText("按年龄排序");
                    orderByBeauty.setText("按颜值排序");
                    searchFaceStore(sqlOrderByIdDesc);
                    order = 1;
                }
            }
        });

        // Same toggle for age, using 3 and 4.
        orderByAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(order==3){
                    orderById.setText("按时间排序");
                    orderByAge.setText("按年龄排序↑");
                    orderByBeauty.setText("按颜值排序");
                    searchFaceStore(sqlOrderByAgeAsc);
                    order = 4;
                }else{
                    orderById.setText("按时间排序");
                    orderByAge.setText("按年龄排序↓");
                    orderByBeauty.setText("按颜值排序");
                    searchFaceStore(sqlOrderByAgeDesc);
                    order = 3;
                }
            }
        });

        // Same toggle for beauty, using 5 and 6.
        orderByBeauty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(order==5){
                    orderById.setText("按时间排序");
                    orderByAge.setText("按年龄排序");
                    orderByBeauty.setText("按颜值排序↑");
                    searchFaceStore(sqlOrderByBeautyAsc);
                    order = 6;
                }else{
                    orderById.setText("按时间排序");
                    orderByAge.setText("按年龄排序");
                    orderByBeauty.setText("按颜值排序↓");
                    searchFaceStore(sqlOrderByBeautyDesc);
                    order = 5;
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the helper opened in onCreateView. The next onCreateView opens a new one.
        dbHelper.close();
    }


    /**
     * Runs the given query and decodes each row's picture blob into a Bitmap. It wraps the Bitmap
     * with age, beauty and date in a FaceInfo and keeps rows in query order. An empty result gives
     * an empty list and an empty list view. The cursor is closed only after every row has been
     * read into a FaceInfo.
     */
    private void searchFaceStore(String strSQL) {

        faceInfoList = new ArrayList<FaceInfo>();
        faceInfoList.clear();

        Cursor cursor = db.rawQuery(strSQL, null);
        if(cursor.moveToFirst()){
            do{
                byte[] in = cursor.getBlob(cursor.getColumnIndex("picture"));
                Bitmap facePic = BitmapFactory.decodeByteArray(in, 0, in.length);
                Double age = cursor.getDouble(cursor.getColumnIndex("age"));
                Double beauty = cursor.getDouble(cursor.getColumnIndex("beauty"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                FaceInfo faceInfoSql = new FaceInfo(facePic, age, beauty, date);
                faceInfoList.add(faceInfoSql);

            }while(cursor.moveToNext());
        }
        cursor.close();

        // A new adapter is set on every call, so the list view shows exactly the rows of this
        // query.
        FaceInfoAdapter adapter = new FaceInfoAdapter(getActivity(),R.layout.faceinfo_item,faceInfoList);
        listView = view.findViewById(R.id.listview);
        listView.setAdapter(adapter);

        // The listener is reattached on each reload. position is the index into faceInfoList in
        // the current sort order, and it is sent to FaceActivity as extra_data.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startPosition = listView.getFirstVisiblePosition(); //记录所点击的listview的位置
                Intent intent = new Intent(getActivity(), FaceActivity.class);
                intent.putExtra("extra_data",position);
                startActivity(intent);
            }
        });

    }
}
