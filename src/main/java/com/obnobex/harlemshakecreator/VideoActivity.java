/*
 * Takes the path of a finished video from its intent and, on request, uploads that file in a
 * background task to get a short link. uploadVideo sends a multipart POST and reads short_url from
 * the JSON reply, or returns a fixed link if anything fails. btnClick returns to a fresh main
 * screen.
 */
package com.obnobex.harlemshakecreator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class VideoActivity extends Activity {

    /**
     * Read from the "filepath" extra that MyActivity sets; getStringExtra gives null when the
     * extra is absent.
     */
    String filepath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videos);
        filepath = getIntent().getStringExtra("filepath");
    }

    public void btnClick(View v) {
        Intent i = new Intent(this, MyActivity.class);
        // Starts a new MyActivity and finishes this one, so Back does not come back here.
        startActivity(i);
        finish();
    }

    public void generateLink(View v) {
        new BGLoader().execute();
    }

    private class BGLoader extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;
        /**
         * uploadVideo catches its own exceptions and returns a fallback link, so url is set
         * whenever the call returns.
         */
        String url;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(VideoActivity.this);
            dialog.setMessage("Generating link...");
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                url = uploadVideo(filepath);
            }
            catch(Exception e) {
                Log.v("ALEX", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if(dialog!=null & dialog.isShowing()) {dialog.dismiss();}
        }
    }

    /**
     * Sends the file as the "userfile" part and parses the response body as JSON. A network error,
     * a non-JSON body or a missing short_url field all end in the catch and its fixed link.
     */
    private String uploadVideo(String videoPath)  throws ParseException, IOException {
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpost = new HttpPost("http://harlemshake.maker.example/upload_video.php");

            MultipartEntity entity = new MultipartEntity();

            FileBody body = new FileBody(new File(videoPath));

            entity.addPart("userfile", body);
            httpost.setEntity(entity);
            HttpResponse response = httpclient.execute(httpost);

            String json = EntityUtils.toString(response.getEntity());
            JSONObject obj = new JSONObject(json);
            Log.v("ALEX", "short_url:" + obj.getString("short_url"));
            return obj.getString("short_url");
        }
        catch(Exception e) {

            return "http://maker.example";
        }
    }
}
