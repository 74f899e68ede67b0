/*
 * Draws a horizontal bar chart of how many stored Face rows fall at each beauty_degree onto a
 * fixed 750x1334 copy of a background image, which an ImageView shows. onCreateView inflates the
 * layout, keeps it in the view field and draws the chart. onResume repeats the same steps on a
 * fresh bitmap, so the chart is redrawn from the database each time the fragment resumes. Each
 * pass opens the database and queries the largest group count to set the pixel length per person.
 * It then draws one bar per degree and closes the helper.
 */
package com.example.cameraalbumface;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class CountFragment extends Fragment {
    /**
     * Set in onCreateView and read in onResume, which relies on the fragment lifecycle calling
     * onCreateView first.
     */
    View view;
    MyDatabaseHelper dbHelper;
    SQLiteDatabase db;
    ImageView barGraph;
    Bitmap bitmap;
    int maxSum;
    /**
     * Pixels per counted row: width*0.8/maxSum, so the longest bar spans 80% of the width. For
     * example, 750*0.8/5 = 120 px per person.
     */
    float everyOneStep;
    @Override
    public void onResume(){
        super.onResume();
        dbHelper=new MyDatabaseHelper(getActivity(),"FaceStore.db",null,2);
        db=dbHelper.getWritableDatabase();
        barGraph=view.findViewById(R.id.bar_graph);
        // copy(..., true) asks for a mutable ARGB_8888 copy, and scaling to a fixed 750x1334 lets
        // the hard-coded coordinates below line up.
        bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.back).copy(Bitmap.Config.ARGB_8888,true);
        bitmap=Bitmap.createScaledBitmap(bitmap,750,1334,false);
        // The ImageView holds this same bitmap object, which the canvas below then draws into.
        barGraph.setImageBitmap(bitmap);
        final Canvas canvas=new Canvas(bitmap);
        final Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffffff"));
        // Stroke width 24 is the bar thickness; this paint also draws the labels and the counts.
        paint.setStrokeWidth(24);
        paint.setTextSize(28);
        paint.setShadowLayer(2,2,2, Color.BLACK);
        Paint axle=new Paint();
        axle.setColor(Color.parseColor("#ffffff"));
        axle.setStrokeWidth(2);
        axle.setShadowLayer(2,2,2, Color.BLACK);
        canvas.drawText("颜值",16,36,paint);//绘制坐标轴数字
        // Labels run from 99 down to 70. Label n sits at y = 36*(101-n), so 99 is at 72 and 70 is
        // at 1116, on the x axis.
        for (int i=70; i<100; i++) {
            canvas.drawText(String.valueOf(169-i),24,36*(i-68),paint);
        }
        // The y axis spans 48..1116. 1116 = 36*31 is the row of degree 70, so the x axis runs
        // along that row out to 90% of the width (675 px).
        canvas.drawLine(60,48,60,1116,axle);//绘制坐标轴
        canvas.drawLine(60,1116,(float) (bitmap.getWidth()*0.9),1116,axle);
        canvas.drawText("人数",(float)(bitmap.getWidth()*0.9), 1144,paint);
        // The inner query groups Face rows by beauty_degree and counts non-null beauty values; the
        // outer query keeps the largest count. It yields one row, so the loop stores that value.
        Cursor cursor0 =db.rawQuery("select max(sum) as max_sum from(" + //查询最多有几人
                "SELECT beauty_degree, COUNT(beauty) AS sum FROM Face GROUP BY beauty_degree order by beauty_degree)", null);
        if(cursor0.moveToFirst()){
            do{
                maxSum=cursor0.getInt(cursor0.getColumnIndex("max_sum"));
            }while(cursor0.moveToNext());
        }
        cursor0.close();
        everyOneStep=(float)(bitmap.getWidth()*0.8/maxSum);//计算每一人的长度
        // Each bar's y comes from its degree, so row order does not change placement. With no Face
        // rows, moveToFirst fails and no bar is drawn.
        Cursor cursor =db.rawQuery("SELECT beauty_degree, COUNT(beauty) AS sum FROM Face GROUP BY beauty_degree order by beauty_degree desc", null);
        if(cursor.moveToFirst()){
            do{
                int beautyDegree=cursor.getInt(cursor.getColumnIndex("beauty_degree"));
                int sum=cursor.getInt(cursor.getColumnIndex("sum"));
                // The bar sits at y = 36*(101-degree)-10, 10 px above that degree's label
                // baseline. For example, degree 85 with 3 rows and maxSum 5 runs from x 68 to
                // 68+3*120 = 428 at y 566.
                canvas.drawLine(68,(101-beautyDegree)*36-10,sum*everyOneStep+68,(101-beautyDegree)*36-10,paint);//绘制直方图
                // The count is printed 16 px past the bar's end, on the label baseline.
                canvas.drawText(String.valueOf(sum),sum*everyOneStep+68+16,(101-beautyDegree)*36,paint);
            }while(cursor.moveToNext());
        }
        cursor.close();
        // Closing the helper here means every draw pass opens its own connection.
        dbHelper.close();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is stored so onResume can look up bar_graph again.
        view=inflater.inflate(R.layout.fragment_count,container,false);
        dbHelper=new MyDatabaseHelper(getActivity(),"FaceStore.db",null,2);
        db=dbHelper.getWritableDatabase();
        barGraph=view.findViewById(R.id.bar_graph);
        bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.back).copy(Bitmap.Config.ARGB_8888,true);
        bitmap=Bitmap.createScaledBitmap(bitmap,750,1334,false);
        barGraph.setImageBitmap(bitmap);
        final Canvas canvas=new Canvas(bitmap);
        final Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStrokeWidth(24);
        paint.setTextSize(28);
        paint.setShadowLayer(2,2,2, Color.BLACK);
        Paint axle=new Paint();
        axle.setColor(Color.parseColor("#ffffff"));
        axle.setStrokeWidth(2);
        axle.setShadowLayer(2,2,2, Color.BLACK);
        canvas.drawText("颜值",16,36,paint);//绘制坐标轴数字
        // Same label layout as in onResume: 99 at the top down to 70 on the x axis.
        for (int i=70; i<100; i++) {
            canvas.drawText(String.valueOf(169-i),24,36*(i-68),paint);
        }
        canvas.drawLine(60,48,60,1116,axle);//绘制坐标轴
        canvas.drawLine(60,1116,(float) (bitmap.getWidth()*0.9),1116,axle);
        canvas.drawText("人数",(float)(bitmap.getWidth()*0.9), 1144,paint);
        Cursor cursor0 =db.rawQuery("select max(sum) as max_sum from(" + //查询最多有几人
                "SELECT beauty_degree, COUNT(beauty) AS sum FROM Face GROUP BY beauty_degree order by beauty_degree)", null);
        if(cursor0.moveToFirst()){
            do{
                maxSum=cursor0.getInt(cursor0.getColumnIndex("max_sum"));
            }while(cursor0.moveToNext());
        }
        cursor0.close();
        everyOneStep=(float)(bitmap.getWidth()*0.8/maxSum);//计算每一人的长度
        Cursor cursor =db.rawQuery("SELECT beauty_degree, COUNT(beauty) AS sum FROM Face GROUP BY beauty_degree order by beauty_degree desc", null);
        if(cursor.moveToFirst()){
            do{
               int beautyDegree=cursor.getInt(cursor.getColumnIndex("beauty_degree"));
               int sum=cursor.getInt(cursor.getColumnIndex("sum"));
               canvas.drawLine(68,(101-beautyDegree)*36-10,sum*everyOneStep+68,(101-beautyDegree)*36-10,paint);//绘制直方图
               canvas.drawText(String.valueOf(sum),sum*everyOneStep+68+16,(101-beautyDegree)*36,paint);
            }while(cursor.moveToNext());
        }
        cursor.close();
        dbHelper.close();
        // Returns the view with the chart already drawn; onResume then redraws it on a new bitmap.
        return view;
    }
}
