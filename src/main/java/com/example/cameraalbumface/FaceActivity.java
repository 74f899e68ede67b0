/*
 * Full-screen viewer for one entry of the shared static FaceStoreFragment.faceInfoList, opened at
 * the index passed in the "extra_data" extra. The position field is the single cursor into that
 * list. Swipes and the two scroll buttons move it through scrollLeft and scrollRight, which redraw
 * the image and the n/total counter and record the direction in lastScroll. The share buttons send
 * the full-size facePic to external apps. Delete removes the entry from both the Face table and
 * the list, then uses lastScroll to pick which neighbour to show.
 */
package com.example.cameraalbumface;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FaceActivity extends AppCompatActivity {

    private MyDatabaseHelper dbHelper;
    ImageView picture;
    TextView numOfFace;
    Button shareToQQ;
    Button shareToMmc;
    Button shareToMmf;
    Button deleteFace;
    String sqlDelete;
    /**
     * Full-size bitmap of the current entry; the shares send this, while the ImageView shows a
     * scaled copy.
     */
    Bitmap facePic;
    /**
     * Index into FaceStoreFragment.faceInfoList of the entry shown, kept within 0..size-1 while
     * the list is non-empty.
     */
    int position;
    /**
     * Only ever assigned the literals "right" or "left", so the == check in the delete handler
     * compares interned strings. The default "right" means a delete before any scroll keeps the
     * same index.
     */
    String lastScroll = "right";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face);
        picture = findViewById(R.id.picture2);
        numOfFace = findViewById(R.id.num_of_face);
        shareToQQ = findViewById(R.id.share_to_qqf2);
        shareToMmc = findViewById(R.id.share_to_mmc2);
        shareToMmf = findViewById(R.id.share_to_mmf2);
        deleteFace = findViewById(R.id.delete_face);
        Button scrollLeft = findViewById(R.id.scroll_left);
        Button scrollRight = findViewById(R.id.scroll_right);
        // Only the delete handler opens this helper, and it closes it after each delete.
        dbHelper = new MyDatabaseHelper(this, "FaceStore.db", null, 2);
        Intent intent = getIntent();//获取要显示的照片在列表中的位置
        position = intent.getIntExtra("extra_data", 0);
        // extra_data must be a valid index into the list; the default 0 needs at least one entry.
        FaceInfo faceInfo = FaceStoreFragment.faceInfoList.get(position);
        facePic = faceInfo.getBitmap();
        Bitmap sBitmap = CalcuFragment.scaleBitmapTo600(facePic, CalcuFragment.lengthForDisplay);
        picture.setImageBitmap(sBitmap);
        // The counter is 1-based: index 0 of 5 entries shows 1/5.
        numOfFace.setText(position + 1 + "/" + FaceStoreFragment.faceInfoList.size());

        picture.setOnTouchListener(new View.OnTouchListener() //左右滑动切换图片
        {
            // Raw screen x at the press and at the latest move, compared on release.
            float mPosX = 0, mCurPosX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A tap with no MOVE events then reads as no drag.
                        mPosX = mCurPosX = event.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getRawX();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A drag of more than 25 px to the right shows the previous entry, and
                        // more than 25 px to the left shows the next. Shorter drags do nothing.
                        if (mCurPosX - mPosX > 25) {
                            scrollLeft();
                        } else if (mCurPosX - mPosX < -25) {
                            scrollRight();
                        }
                        break;
                }
                // Returning true consumes the DOWN event, which is needed to receive the MOVE and
                // UP events that follow.
                return true;
            }
        });

        scrollLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollLeft();
            }
        });//向左滚动

        scrollRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollRight();
            }
        });//向右滚动

        shareToQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // insertImage stores facePic in the shared media store with no title or
                // description and returns its content URI string, which is sent as the stream.
                Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), facePic, null, null));
                Intent imageIntent = new Intent(Intent.ACTION_SEND);
                imageIntent.setPackage("com.tencent.mobileqq");//限定发送到QQ
                imageIntent.setType("image/*");
                imageIntent.putExtra(Intent.EXTRA_STREAM, uri);
                imageIntent.putExtra(Intent.EXTRA_TEXT, "您的好友邀请您进入ai算颜值");
                imageIntent.putExtra(Intent.EXTRA_TITLE, "ai算颜值");//标题
                startActivity(imageIntent);
            }
        });

        shareToMmc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Names one fixed activity component, so the intent goes straight to it rather
                // than through a chooser.
                ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                intent.setComponent(comp);
                intent.setAction("android.intent.action.SEND");
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TEXT, "我是文字");
                // The random number below 10,000,000 varies the cache file name between shares.
                // The bitmap is written there as a quality-100 JPEG and shared by file URI.
                File mm=new File(getExternalCacheDir(),"^_^ ai算颜值" + Math.round(Math.random()* 10000000) + ".jpg");
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    facePic.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] bytes = baos.toByteArray();
                    OutputStream os = new FileOutputStream(mm);
                    try {
                        os.write(bytes);
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                // The intent is sent only when the file was written.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mm));
                startActivity(intent);
            }
        });

        shareToMmf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Same flow as the handler above, aimed at a different activity of the same
                // package.
                ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                intent.setComponent(comp);
                intent.setAction("android.intent.action.SEND");
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TEXT, "我是文字");
                File mm=new File(getExternalCacheDir(),"^_^ ai算颜值" + Math.round(Math.random()* 10000000) + ".jpg");
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    facePic.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] bytes = baos.toByteArray();
                    OutputStream os = new FileOutputStream(mm);
                    try {
                        os.write(bytes);
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mm));
                startActivity(intent);
            }
        });

        deleteFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(FaceActivity.this);//弹出提醒页面
                dialog.setTitle("ai算颜值");
                dialog.setIcon(R.drawable.pic);
                dialog.setMessage("确定删除照片吗？");
                // Deletion runs only on the positive button, and the toast is shown before the
                // delete runs.
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(FaceActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        FaceInfo faceInfo1 = FaceStoreFragment.faceInfoList.get(position);
                        // Rows are matched by date string, so every Face row that shares this
                        // entry's date is deleted.
                        sqlDelete = "delete from Face where date = ?";
                        db.execSQL(sqlDelete, new Object[]{faceInfo1.getDate()});
                        dbHelper.close();
                        // Removal shifts later entries down by one. position now points at the
                        // entry that followed the deleted one, or equals size if the deleted entry
                        // was last.
                        FaceStoreFragment.faceInfoList.remove(position);
                        // With nothing left, a placeholder image and 0/0 are shown, and the share
                        // and delete buttons are hidden.
                        if (FaceStoreFragment.faceInfoList.size() == 0) {
                            picture.setImageResource(R.drawable.pic);
                            numOfFace.setText("0" + "/" + FaceStoreFragment.faceInfoList.size());
                            shareToQQ.setVisibility(View.INVISIBLE);
                            shareToMmc.setVisibility(View.INVISIBLE);
                            shareToMmf.setVisibility(View.INVISIBLE);
                            deleteFace.setVisibility(View.INVISIBLE);
                        } else {
                            // After a right move, the shifted-in next entry is shown, falling back
                            // to the new last entry. After a left move, the previous entry is
                            // shown. For example, deleting position 4 of 5 gives size 4, so
                            // position becomes 3; position 2 after a left move becomes 1.
                            if (lastScroll == "right") {
                                if (position == FaceStoreFragment.faceInfoList.size()) {
                                    position = FaceStoreFragment.faceInfoList.size() - 1;
                                }
                            } else {
                                if (position == 0) {
                                    position = 0;
                                } else {
                                    position = position - 1;
                                }
                            }
                            FaceInfo faceInfo = FaceStoreFragment.faceInfoList.get(position);
                            facePic = faceInfo.getBitmap();
                            Bitmap sBitmap = CalcuFragment.scaleBitmapTo600(facePic, CalcuFragment.lengthForDisplay);
                            picture.setImageBitmap(sBitmap);
                            numOfFace.setText(position + 1 + "/" + FaceStoreFragment.faceInfoList.size());
                        }
                    }
                });
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) //取消时不删除
                    {

                    }
                });
                dialog.create().show();
            }
        });
    }

    /**
     * Moves to the previous entry if there is one and records "left"; at index 0 nothing changes.
     */
    private void scrollLeft() {
        if (position > 0) {
            position--;
            FaceInfo faceInfo = FaceStoreFragment.faceInfoList.get(position);
            facePic = faceInfo.getBitmap();
            Bitmap sBitmap = CalcuFragment.scaleBitmapTo600(facePic, CalcuFragment.lengthForDisplay);
            picture.setImageBitmap(sBitmap);
            numOfFace.setText(position + 1 + "/" + FaceStoreFragment.faceInfoList.size());
            lastScroll = "left";
        }
    }

    /**
     * Moves to the next entry if one exists and records "right"; at the last index nothing
     * changes.
     */
    private void scrollRight() {
        if (position < FaceStoreFragment.faceInfoList.size() - 1) {
            position++;
            FaceInfo faceInfo = FaceStoreFragment.faceInfoList.get(position);
            facePic = faceInfo.getBitmap();
            Bitmap sBitmap = CalcuFragment.scaleBitmapTo600(facePic, CalcuFragment.lengthForDisplay);
            picture.setImageBitmap(sBitmap);
            numOfFace.setText(position + 1 + "/" + FaceStoreFragment.faceInfoList.size());
            lastScroll = "right";
        }
    }
}
