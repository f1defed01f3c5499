/*
 * Hosts a WebView on the portal page and acts on custom-scheme links it opens. Charge and pay
 * links get a signed order string from the server through BaseTask and run the Alipay PayTask on a
 * worker thread. mHandler then brings the result back to the UI thread, reports it to the server
 * and calls the page's chargeCallBack. Web file-upload requests get a camera-or-gallery dialog;
 * the picked image is compressed and its Uri goes back through whichever WebView callback is
 * pending. The jwt and isPay fields link the link handler to the payment result handler. On API 23
 * and later each resume may start PermissionActivity.
 */
package com.sysarel.ftz.togo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    private WebView main_wb;
    private ImageView main_image;
    /**
     * Start page loaded once in onCreate; later navigation goes through the WebViewClient below.
     */
    private String url =
            "https://student.portal.example";
    /**
     * Request code for PermissionActivity; onActivityResult finishes this activity when that
     * request returns result code FILECHOOSER_RESULTCODE (1).
     */
    private static final int REQUEST_CODE = 0;
    /**
     * Recomputed on every resource load: false only while the WebView shows the exact entrance
     * URL, so Back then closes the activity.
     */
    private boolean canGoBack = false;
    /**
     * Lets hideLoadBar act only when showLoadBar ran before it.
     */
    protected boolean showLoadBar = false;
    /**
     * Holds only the most recent request, since each new request replaces it; onDestroy can cancel
     * only that one.
     */
    private BaseTask baseTask;
    /**
     * Token from the last payapi link; mHandler reuses it when it reports the payment result.
     */
    private String jwt = "";
    /**
     * "false" for charge links and "true" for pay links. It is put unquoted into the
     * chargeCallBack script, so the page gets a boolean literal.
     */
    private String isPay = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Must be set here, because onResume runs after onCreate and uses it at once.
        checkPermission = new CheckPermission(this);
        showLoadBar();
        main_image = findViewById(R.id.main_image);
        main_wb = findViewById(R.id.main_wb);
        main_wb.loadUrl(url);

        main_wb.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every intercepted URL needs a live connection. Offline, a toast shows and the
                // navigation is dropped, because true is still returned.
                if (isNetworkAvailable(HomeActivity.this)) {
                    // Matching uses contains, so the scheme text may appear anywhere in the URL;
                    // values are read from the URL by name.
                    if (url.contains("payapi://songcheng-elm/charge")) {//pay/getPayUrl
                        String user_id = AppBaseUtils.getValueByName(url, "user_id");//user_id
                        String user_name = AppBaseUtils.getValueByName(url, "user_name");//username
                        String amount = AppBaseUtils.getValueByName(url, "amount");//total_amount
                        jwt = AppBaseUtils.getValueByName(url, "jwt");
                        isPay="false";
                        getSign(user_id, user_name, amount, jwt);
                    } else if (url.contains("payapi://songcheng-elm/pay")) {
                        String order_id = AppBaseUtils.getValueByName(url, "order_id");
                        jwt = AppBaseUtils.getValueByName(url, "jwt");
                        isPay="true";
                        getDirectSign(order_id, jwt);
                    } else if (url.contains("bannerlink://songcheng-elm/jumpto")) {
                        String link_Url = AppBaseUtils.getValueByName(url, "link_Url");
                        Intent intent = new Intent(HomeActivity.this, BannerActivity.class);
                        intent.putExtra("url", link_Url);
                        startActivity(intent);
                    } else if (url.contains("elm-loaded://songcheng-elm/")) {
                        main_image.setVisibility(View.GONE);
                        hideLoadBar();
                    } else {
                        // Ordinary links load in the same WebView; returning true below stops
                        // WebView from loading them itself as well.
                        view.loadUrl(url);
                    }
                } else {
                    AppBaseUtils.toastShow("请检查手机网络", HomeActivity.this);
                }
                return true;
            }


            @Override
            public void onLoadResource(WebView view, String url) {

                if (isNetworkAvailable(HomeActivity.this)) {

                    // Exact string compare. An entrance URL with a query or a trailing slash
                    // counts as another page, so Back goes back in history there.
                    if (main_wb.getUrl().equals("https://student.portal.example/entrance")) {
                        canGoBack = false;
                    } else {
                        canGoBack = true;
                    }
                } else {
                    AppBaseUtils.toastShow("请检查手机网络", HomeActivity.this);
                }

                super.onLoadResource(view, url);
            }
        });

        WebSettings settings = main_wb.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content is blocked on Lollipop and later; earlier versions have no such
            // setting.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Cached copies are used even when stale; the network is used only on a cache miss.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDomStorageEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes for the app cache, stored in the app's cache
        // directory.
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        String appCachePath = getApplicationContext().getCacheDir()
                .getAbsolutePath();
        settings.setAppCachePath(appCachePath);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        main_wb.setWebChromeClient(new MyWebChromeClient());

    }

    @Override
    public void onBackPressed() {
        if (canGoBack) {
            main_wb.goBack();
        } else {
            finish();
        }
    }

    /**
     * Connected only if there is an active network and it reports both isConnected and state
     * CONNECTED.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()
                    && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }


    /**
     * Camera and gallery both write under external storage, so picking an image needs it mounted;
     * otherwise a toast shows and false is returned.
     */
    public final boolean checkSDcard() {
        boolean flag = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (!flag)
            Toast.makeText(this, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
        return flag;
    }

    /**
     * Pending callback from the older openFileChooser path; while it is non-null, further requests
     * of that kind are ignored.
     */
    ValueCallback<Uri> mUploadMessage;
    public static final int FILECHOOSER_RESULTCODE = 1;

    /**
     * Shows the camera-or-gallery dialog. Cancelling the dialog answers the pending callback with
     * null so the page can open the chooser again.
     */
    protected final void selectImage() {
        if (checkSDcard()) {
            // 选择拍照还是本地相册：
            String[] selectPicTypeStr = {"拍摄照片", "从相册选取"};
            new AlertDialog.Builder(this)
                    .setItems(selectPicTypeStr, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    openCamera();
                                    break;
                                case 1:
                                    chosePic();
                                    break;
                                default:
                                    break;
                            }
                            // This runs after the camera or picker activity has been started, but
                            // its result comes back later in onActivityResult, so compressPath is
                            // set before it is used. Every pick writes to the same
                            // togo/compress.jpg.
                            compressPath = Environment
                                    .getExternalStorageDirectory().getPath() + "/togo";
                            File compressDir = new File(compressPath);
                            compressDir.mkdirs();
                            compressPath += File.separator + "compress.jpg";
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (mFilePathCallback != null) {
                                mFilePathCallback.onReceiveValue(null);
                                mFilePathCallback = null;
                            } else {
                                mUploadMessage.onReceiveValue(null);
                                mUploadMessage = null;
                            }
                        }
                    })
                    .show();
        }
    }

    private static final int REQ_CAMERA = 2;
    Uri cameraUri;
    String imagePaths;

    private void openCamera() {
        Intent vIntentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is the current time in milliseconds plus ".jpg", so each capture gets a
        // new file in the togo folder.
        imagePaths = Environment.getExternalStorageDirectory().getPath()
                + "/togo/" + System.currentTimeMillis() + ".jpg";
        final File vFile = new File(imagePaths);
        // A new path only needs its parent folder created; an existing file of that name is
        // deleted first.
        if (!vFile.exists()) {
            File vDirPath = vFile.getParentFile();
            vDirPath.mkdirs();
        } else {
            if (vFile.exists()) {
                vFile.delete();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraUri = FileProvider.getUriForFile(this, "com.sysarel.ftz.togo.fileprovider", vFile);
        } else {
            cameraUri = Uri.fromFile(vFile);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Lets the camera app use the content Uri it was given.
            vIntentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        vIntentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(vIntentFromCapture, REQ_CAMERA);
    }

    private void afterOpenCamera() {
        File f = new File(imagePaths);
        addImageGallery(f);
    }

    String compressPath = "";

    // 使用相机完成时的操作
    private void addImageGallery(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        this.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        File newFile = FileUtils.compressFile(imagePaths, compressPath);

        Uri uri = Uri.fromFile(newFile);
        if (mFilePathCallback != null) {
            Uri[] uris = {uri};
            mFilePathCallback.onReceiveValue(uris);
        } else {
            mUploadMessage.onReceiveValue(uri);
        }
        // Both callbacks are cleared so the next chooser request is accepted.
        mFilePathCallback = null;
        mUploadMessage = null;
    }

    private static final int REQ_CHOOSE = 3;

    private void chosePic() {
        // Removes the previous compressed copy before a new pick.
        FileUtils.delFile(compressPath);

        Intent innerIntent = new Intent(Intent.ACTION_PICK); // 调用相册
        String IMAGE_UNSPECIFIED = "image/*";
        innerIntent.setType(IMAGE_UNSPECIFIED);
        Intent wrapperIntent = Intent.createChooser(innerIntent, null);
        startActivityForResult(wrapperIntent, REQ_CHOOSE);
    }

    /**
     * Finds the file path behind the picked Uri. Only paths ending ".png", ".PNG", ".jpg" or
     * ".JPG" are compressed; "a.jpg" becomes compress.jpg, but "a.jpeg" or "a.Jpg" is returned as
     * the original Uri. No intent data gives null.
     */
    private Uri afterChosePic(Intent data) {
        Uri uri;
        if (data != null) {
            uri = data.getData();
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String path = cursor.getString(column_index);
                if (path != null
                        && (path.endsWith(".png") || path.endsWith(".PNG")
                        || path.endsWith(".jpg") || path.endsWith(".JPG"))) {
                    File newFile = FileUtils.compressFile(path, compressPath);
                    uri = Uri.fromFile(newFile);
                }
            }
        } else {
            uri = null;
        }
        return uri;
    }

    /**
     * Pending callback from onShowFileChooser; while non-null, further requests are ignored.
     */
    ValueCallback<Uri[]> mFilePathCallback;

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true tells WebView this app will answer filePathCallback, even when an
            // earlier request is still pending.
            if (mFilePathCallback == null) {
                mFilePathCallback = filePathCallback;
                selectImage();
            }
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            if (mUploadMessage == null) {
                mUploadMessage = uploadMsg;
                selectImage();
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from PermissionActivity, started with REQUEST_CODE in startPermissionActivity.
        if (requestCode == REQUEST_CODE && resultCode == FILECHOOSER_RESULTCODE) {
            finish();
        } else {
            // A result with no pending upload callback has nothing to answer.
            if (mUploadMessage == null && mFilePathCallback == null) {
                return;
            }
            // A cancelled camera or gallery activity answers null, so the page's file input can be
            // used again.
            if (resultCode == RESULT_CANCELED) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                } else {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
            } else {
                if (requestCode == REQ_CAMERA) {
                    // afterOpenCamera answers and clears the callbacks itself, through
                    // addImageGallery.
                    afterOpenCamera();
                } else if (requestCode == REQ_CHOOSE) {
                    // uri may be null when no data came back; the newer callback then gets an
                    // array holding one null.
                    Uri uri = afterChosePic(data);
                    if (mFilePathCallback != null) {
                        Uri[] uris = {uri};
                        mFilePathCallback.onReceiveValue(uris);
                    } else {
                        mUploadMessage.onReceiveValue(uri);
                    }
                    mFilePathCallback = null;
                    mUploadMessage = null;
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Permissions needed to write captures and compressed copies to external storage and to use
     * the camera.
     */
    static final String[] PERMISSION = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE, // 写入权限
            Manifest.permission.READ_EXTERNAL_STORAGE, //读取权限
            Manifest.permission.CAMERA, //拍照权限
    };

    private CheckPermission checkPermission;

    @Override
    protected void onResume() {
        super.onResume();
        // Runtime permissions exist only from Android M, so older versions skip the check.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            if (checkPermission.permissionSet(PERMISSION)) {
                // Runs on every resume, so permissions are checked again after returning from
                // PermissionActivity.
                startPermissionActivity();
            }
        }
    }

    private void startPermissionActivity() {
        try {
            PermissionActivity.startActivityForResult(this, REQUEST_CODE, PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    final String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    final String resultStatus = payResult.getResultStatus();
                    // The result goes to the server with the jwt field set by the last payapi
                    // link.
                    returnPayUrl(resultInfo, jwt);
                    main_wb.post(new Runnable() {
                        @Override
                        public void run() {
                            // With status S and isPay "true", the page runs chargeCallBack(S,
                            // true); the status is inserted without quotes.
                            main_wb.loadUrl("javascript:chargeCallBack(" +
                                    resultStatus + ", " + isPay + ")");
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    };

    private static final int SDK_PAY_FLAG = 1;

    /**
     * 支付宝支付业务
     * 服务器端获取支付宝支付的
     */
    private void getSign(String user_id, String username, String total_amount,
                         String jwt) {
        showLoadBar();
        String url = "https://api.portal.example:8082/pay/getPayUrl";
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("user_id", user_id));
        list.add(new BasicNameValuePair("username", username));
        list.add(new BasicNameValuePair("total_amount", total_amount));
        baseTask = new BaseTask(HomeActivity.this, list, "", url, jwt) {
            @Override
            public void onPostExecute(BaseMessage baseMessage) {
                hideLoadBar();
                // Any other code shows the server message; on a failed request (code "110") this
                // is "ERROR".
                if (!baseMessage.getCode().equals("10000")) {
                    AppBaseUtils.toastShow(baseMessage.getMessage(), HomeActivity.this);
                } else {
                    final String orderInfo = baseMessage.getMessage();
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(HomeActivity.this);
                            Map<String, String> result = alipay.payV2(orderInfo, true);
//                            在控制台看到接口返回的数据
                            Log.i("msp", result.toString());
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };

                    // payV2 blocks until the payment finishes, so it runs on its own thread and
                    // sends its result through mHandler.
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
            }
        };
        baseTask.execute();

    }

    /**
     * 支付宝支付业务
     * 服务器端获取支付宝支付的
     */
    private void getDirectSign(String order_id,
                               String jwt) {
        showLoadBar();
        String url = "https://api.portal.example:8082/pay/getDirectPayUrl";
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("id", order_id));
        baseTask = new BaseTask(HomeActivity.this, list, "", url, jwt) {
            @Override
            public void onPostExecute(BaseMessage baseMessage) {
                hideLoadBar();
                if (!baseMessage.getCode().equals("10000")) {
                    AppBaseUtils.toastShow(baseMessage.getMessage(), HomeActivity.this);
                } else {
                    final String orderInfo = baseMessage.getMessage();
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(HomeActivity.this);
                            Map<String, String> result = alipay.payV2(orderInfo, true);
//                            在控制台看到接口返回的数据
                            Log.i("msp", result.toString());
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();

                }
            }
        };
        baseTask.execute();
    }

    /**
     * bringToFront keeps the bar above the WebView and splash image.
     */
    private void showLoadBar() {
        findViewById(R.id.load_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.load_bar).bringToFront();
        showLoadBar = true;
    }

    private void hideLoadBar() {
        if (showLoadBar) {
            findViewById(R.id.load_bar).setVisibility(View.GONE);
            showLoadBar = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask does not call onPostExecute, so no toast or view change reaches a
        // destroyed activity.
        if (baseTask != null && baseTask.getStatus() != AsyncTask.Status.FINISHED) {
            baseTask.cancel(true);
        }
    }

    /**
     * 将支付宝同步返回的支付结果提交给后台
     */
    private void returnPayUrl(String resultInfo, String jwt) {
        try {
            JSONObject resultJson = new JSONObject(resultInfo);
            String sign = resultJson.getString("sign");
            String sign_type = resultJson.getString("sign_type");
            // The trade response is a JSON string inside the result, so it is parsed a second
            // time.
            JSONObject responseJson = new JSONObject(resultJson.getString("alipay_trade_app_pay_response"));
            String code = responseJson.getString("code");
            String msg = responseJson.getString("msg");
            String app_id = responseJson.getString("app_id");
            String out_trade_no = responseJson.getString("out_trade_no");
            String trade_no = responseJson.getString("trade_no");
            String total_amount = responseJson.getString("total_amount");
            String seller_id = responseJson.getString("seller_id");
            String charset = responseJson.getString("charset");
            String timestamp = responseJson.getString("timestamp");
            String url = "https://api.portal.example:8082/pay/returnPayUrl";
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("sign", sign));
            list.add(new BasicNameValuePair("sign_type", sign_type));
            list.add(new BasicNameValuePair("code", code));
            list.add(new BasicNameValuePair("msg", msg));
            list.add(new BasicNameValuePair("app_id", app_id));
            list.add(new BasicNameValuePair("out_trade_no", out_trade_no));
            list.add(new BasicNameValuePair("trade_no", trade_no));
            list.add(new BasicNameValuePair("total_amount", total_amount));
            list.add(new BasicNameValuePair("seller_id", seller_id));
            list.add(new BasicNameValuePair("charset", charset));
            list.add(new BasicNameValuePair("timestamp", timestamp));
            // This task replaces baseTask, so onDestroy can cancel the report but no longer the
            // order request.
            baseTask = new BaseTask(HomeActivity.this, list, "", url, jwt) {
                @Override
                public void onPostExecute(BaseMessage baseMessage) {
                    if (baseMessage.getCode().equals("110")) {
                        AppBaseUtils.toastShow("连接超时，请稍后查看充值是否到账", HomeActivity.this);
                    }
                }
            };
            baseTask.execute();
        }catch (Exception e){

        }

    }
}
