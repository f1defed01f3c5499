/*
 * Runs one form POST off the main thread and turns the JSON reply into a BaseMessage.
 * doInBackground sends the name/value pairs and the token to the URL through PostHttp.doTaskPost,
 * strips a marker from the reply and reads its result, code and message fields. Any failure
 * becomes a fixed error message with code "110" instead of an exception. Every callback here is
 * empty, so callers subclass this and override onPostExecute, which runs on the UI thread.
 */
package com.sysarel.ftz.togo;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class BaseTask extends AsyncTask<String, Integer, BaseMessage> {

    /**
     * Form fields sent in the POST body.
     */
    protected List<NameValuePair> list;

    protected String msg;

    protected Context context;

    protected String url = "";

    /**
     * Token passed to PostHttp.doTaskPost with every request.
     */
    protected String jwt = "";


    public BaseTask(Context context, List<NameValuePair> list, String msg,
                    String url,String jwt) {
        this.list = list;
        this.msg = msg;
        this.context = context;
        this.url = url;
        this.jwt = jwt;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected BaseMessage doInBackground(String... params) {

        // A task cancelled before it starts its work skips the request; AsyncTask then calls
        // onCancelled rather than onPostExecute.
        if (isCancelled()) {
            return null;
        }

        BaseMessage baseModel = new BaseMessage();
        try {
            // 去掉 UTF-8 BOM
            String data = PostHttp.doTaskPost(url, list, jwt).replace("ï»¿", "");
            // Each getString throws when its key is missing, so a reply without "code" or
            // "message" falls into the catch and overwrites all three fields.
            baseModel.setResult(new JSONObject(data).getString("result"));
            baseModel.setCode(new JSONObject(data).getString("code"));
            baseModel.setMessage(new JSONObject(data).getString("message"));
        } catch (Exception e) {
            try {
                // Callers test for code "110" to tell a failed request from a server reply.
                baseModel.setResult("");
                baseModel.setCode("110");
                baseModel.setMessage("ERROR");

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return baseModel;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(BaseMessage result) {

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
