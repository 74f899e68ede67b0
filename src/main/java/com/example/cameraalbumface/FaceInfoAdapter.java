/*
 * List adapter that turns each FaceInfo into a row showing the picture, age with 岁, beauty score
 * with 分 and date, using the row layout passed to the constructor.
 */
package com.example.cameraalbumface;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

public class FaceInfoAdapter extends ArrayAdapter<FaceInfo> {
    private int resourceId;

    public FaceInfoAdapter(Context context, int textViewResourceId,List<FaceInfo> objects){
        super(context,textViewResourceId,objects);
        resourceId=textViewResourceId;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FaceInfo faceInfoSql=getItem(position);
        // A new row is inflated on every call; convertView is not reused.
        View view= LayoutInflater.from(getContext()).inflate(resourceId,parent,false);
        ImageView facePic=view.findViewById(R.id.face_pic);
        TextView ageText=view.findViewById(R.id.age_text);
        TextView beautyText=view.findViewById(R.id.beauty_text);
        TextView dateText=view.findViewById(R.id.date_text);
        facePic.setImageBitmap(faceInfoSql.getBitmap());
        // getAge and getBeauty must be non-null, because they unbox to oneDecimal's double
        // parameter.
        ageText.setText(oneDecimal(faceInfoSql.getAge())+"岁");//保留一位小数
        beautyText.setText(oneDecimal(faceInfoSql.getBeauty())+"分");//保留一位小数
        dateText.setText(faceInfoSql.getDate());
        return view;
    }

    /**
     * Rounds to three decimals through a float, then formats with one decimal and at least one
     * integer digit. For example, 23.456 becomes 23.456f and then "23.5", and 7 gives "7.0".
     */
    static String oneDecimal(double value) {
        return new DecimalFormat("###0.0").format(Math.round(value*1000)/(float) 1000);
    }
}
