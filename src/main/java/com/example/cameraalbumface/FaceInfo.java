/*
 * Value holder for one stored face: picture, age, beauty score and date string, set once in the
 * constructor and read only through getters. The date also keys deletes in FaceActivity.
 */
package com.example.cameraalbumface;

import android.graphics.Bitmap;

class FaceInfo {
    private Bitmap facePic;
    private Double age;
    private Double beauty;
    private String date;
    FaceInfo(Bitmap facePic, Double age,Double beauty,String date)
    {
        this.facePic=facePic;
        this.age =age;
        this.beauty =beauty;
        this.date=date;
    }
    Bitmap getBitmap(){
        return facePic;
    }
    Double getAge() { return age; }
    Double getBeauty() { return beauty; }
    String getDate(){return date;}
}
