/*
 * Gets a photo from the camera or a content picker, scales its longer side to lengthForDisplay,
 * shows it, and posts its JPEG bytes to the face service on a worker thread. The click listeners
 * start the picker activities. onActivityResult decodes what came back and hands it to calcuFace,
 * whose thread parses age and beauty and posts saveFace back to the UI thread. saveFace writes one
 * Face row and raises the static faceStoreNeedUpdate flag. A camera result can only be read if
 * photoFile was set by the click that started that shot.
 */
package com.example.cameraalbumface;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Page 0: takes a photo with the camera or chooses one from the album, has the face service score
 * it, shows the photo with its age and beauty, and stores the face in table Face.
 */
public class CalcuFragment extends Fragment {

    /**
     * Request codes that onActivityResult uses to pick where the image comes from: the file the
     * camera wrote, or the URI the picker returned.
     */
    public static final int TAKE_PHOTO = 1;
    public static final int CHOOSE_PHOTO = 2;

    /**
     * The length, in px, of the longer side faces are shown at.
     */
    static int lengthForDisplay = 600;

    /**
     * Set when a face has been stored; FaceStoreFragment reloads its list and clears it.
     */
    static boolean faceStoreNeedUpdate = false;

    /**
     * view is kept so saveFace can reach a context after the reply arrives; photoFile is written
     * by the camera click and read back when the camera result returns.
     */
    View view;
    ImageView picture;
    TextView result;
    File photoFile;
    MyDatabaseHelper dbHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_calcu, container, false);
        // The name and version must match every other opener of this store. A higher version makes
        // MyDatabaseHelper.onUpgrade drop every stored face.
        dbHelper = new MyDatabaseHelper(getActivity(), "FaceStore.db", null, 2);
        picture = view.findViewById(R.id.picture);
        result = view.findViewById(R.id.result);
        Button takePhoto = view.findViewById(R.id.take_photo);
        Button chooseFromAlbum = view.findViewById(R.id.choose_from_album);

        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fixed name, so each shot overwrites the previous one; only the latest photo is
                // ever read.
                photoFile = new File(getActivity().getExternalCacheDir(), "photo.jpg"); //相机把照片存到这里
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT the camera writes the full image to this file, so the result
                // Intent carries no image and the TAKE_PHOTO branch reads the file instead.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(intent, TAKE_PHOTO);
            }
        });

        chooseFromAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, CHOOSE_PHOTO);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling leaves the previous picture and result text as they were, and stores nothing.
        if (resultCode != Activity.RESULT_OK) {
            return; //取消拍照或选图时什么也不做
        }
        Bitmap photo = null;
        try {
            // TAKE_PHOTO reads the file the camera wrote; any other request code reads the content
            // URI the picker returned in data.
            InputStream in = requestCode == TAKE_PHOTO ? new FileInputStream(photoFile)
                    : getActivity().getContentResolver().openInputStream(data.getData());
            // decodeStream returns null for data it cannot decode, which the null check below
            // turns into a toast.
            photo = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (photo == null) {
            Toast.makeText(getActivity(), "无法读取照片", Toast.LENGTH_SHORT).show();
            return;
        }
        // The scaled bitmap is the one shown, uploaded and stored. For example, a 1200x800 photo
        // becomes 600x400.
        calcuFace(scaleBitmapTo600(photo, lengthForDisplay));
    }

    /**
     * Shows the photo and posts its JPEG bytes to the face service on a background thread; the
     * reply, {"age": number, "beauty": number}, is stored back on the UI thread.
     */
    private void calcuFace(Bitmap photo) {
        picture.setImageBitmap(photo);
        // The tests poll until this in-progress text is replaced, so saveFace must always
        // overwrite it, on failure too.
        result.setText("正在计算颜值…");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // These exact bytes go both to the service and into the picture column, so the stored
        // image is the scaled one.
        photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        final byte[] jpeg = baos.toByteArray();
        // Read on the UI thread before the worker starts; the worker uses only these final locals,
        // never the fragment.
        final String faceApiUrl = getString(R.string.face_api_url);
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                double[] score = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(faceApiUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "image/jpeg");
                    // A timeout raises an IOException, which is caught below and leaves score
                    // null, the same as any other failure.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    OutputStream out = connection.getOutputStream();
                    out.write(jpeg);
                    out.close();
                    // Any other status leaves score null. For example, the test service answers
                    // 400 when the body isn't a decodable image.
                    if (connection.getResponseCode() == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();
                        JSONObject reply = new JSONObject(response.toString());
                        // getDouble throws JSONException when a key is missing or not numeric, so
                        // a reply without beauty also ends with a null score. Index 0 is age and
                        // index 1 is beauty; saveFace relies on that order.
                        score = new double[]{reply.getDouble("age"), reply.getDouble("beauty")};
                    }
                    connection.disconnect();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                // A final copy is needed because the inner Runnable can't capture score, which is
                // reassigned.
                final double[] faceScore = score;
                // saveFace touches views, so it must run on the UI thread. It runs whether or not
                // a score was obtained.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveFace(faceScore, jpeg);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the score and stores the face; a null score means the service gave none, and nothing
     * is stored.
     */
    private void saveFace(double[] score, byte[] jpeg) {
        // No score: the in-progress text is cleared, no row is written and the update flag is left
        // as it was.
        if (score == null) {
            result.setText("");
            Toast.makeText(view.getContext(), "无法计算颜值，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        // oneDecimal rounds to one place. For example, 23.456 shows as 23.5 and 85.24 as 85.2.
        result.setText("年龄：" + FaceInfoAdapter.oneDecimal(score[0]) + "岁  颜值："
                + FaceInfoAdapter.oneDecimal(score[1]) + "分");
        ContentValues values = new ContentValues();
        values.put("picture", jpeg);
        values.put("age", score[0]);
        values.put("beauty", score[1]);
        // The cast truncates, so 85.24 and 85.7 both land in degree 85.
        values.put("beauty_degree", (int) score[1]); //整数部分，统计页按它分组
        // This zero-padded format sorts as text in time order.
        values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        dbHelper.getWritableDatabase().insert("Face", null, values);
        // The helper is closed after each insert, so the next save reopens the database.
        dbHelper.close();
        faceStoreNeedUpdate = true;
    }

    /**
     * Returns a copy of bitmap scaled so that its longer side is length, its aspect ratio kept.
     */
    static Bitmap scaleBitmapTo600(Bitmap bitmap, int length) {
        // The scale can exceed 1. For example, a 300x200 bitmap with length 600 gets scale 2.0 and
        // becomes 600x400; 1200x800 gets 0.5. Math.round keeps the sides whole.
        float scale = (float) length / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
