/*
 * Downloads an APK from a URL into the AisAppDownloadLoc folder on external storage and then
 * passes it to AppUtils.installApp. downloadApk starts a thread whose DownloadApk task calls the
 * static downloadFile, which wraps the response body in ProgressResponseBody and enqueues the
 * call. Streaming, saving and the install request then run in the OkHttp callback thread. Failures
 * are shown through ToastUtil, and an instance Handler adds toasts that carry an error code. No
 * progress is reported and there is no stop flag, so a download runs until the body ends or a read
 * fails.
 */
package ui.util.network_util;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import api.ContextUtil;

import com.ais.em.qqxw.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import ui.util.CheckNewVersionUtils;
import ui.util.ToastUtil;
import ui.util.shell_root.AppUtils;

/**
 * 下载并安装红手指相关APK
 */
public class DownInstallRedFingerUtils {
    /**
     * Message code for the instance handler, whose toast appends msg.obj, such as "ERROR:10003".
     */
    public static final int SHOW_ERROR = 1;  //下载超时错误
    /**
     * Same 25 s connect and 20 s read and write timeouts as the RC downloader; per-call clients
     * are derived from it with newBuilder.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder().
            connectTimeout(25 * 1000, TimeUnit.MILLISECONDS).
            readTimeout(20 * 1000, TimeUnit.MILLISECONDS).
            writeTimeout(20 * 1000, TimeUnit.MILLISECONDS).build();
    private String mUrl;
    private Thread mDownloadThread;
    private static final String TAG = "cq";

    /**
     * Bound to the Looper of the thread that constructs the instance, so construction must happen
     * on a thread that has a Looper.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case SHOW_ERROR:
                    Toast.makeText(ContextUtil.getInstance(),
                            ContextUtil.getInstance().getString(R.string.download_net_timeout_err) + " " + msg.obj,Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    public DownInstallRedFingerUtils(String url){
        mUrl = url;
    }

    /**下载文件*/
    public static void downloadFile(String url, CheckNewVersionUtils.ProgressListener listener, okhttp3.Callback callback) {
        // Each call builds a client whose network interceptor wraps the response body with the
        // given listener.
        OkHttpClient client = okHttpClient.newBuilder().addNetworkInterceptor(
                new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        okhttp3.Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), listener))
                                .build();
                    }
                }).build();
        Request request = null;
        try {
            // A malformed URL makes url() throw; the failure hint toast is shown and request stays
            // null, so nothing is enqueued.
            request = new Request.Builder().url(url).build();
        }catch (Exception e){
            ToastUtil.showToast(ContextUtil.getInstance(),ContextUtil.getInstance().getString(R.string.root_downloading_failed_redfinger_hint));
            e.printStackTrace();
        }
        if(request != null){
            client.newCall(request).enqueue(callback);
        }else {
            ToastUtil.showToast(ContextUtil.getInstance(),ContextUtil.getInstance().getString(R.string.root_downloading_failed_redfinger_hint));
        }
    }

    /** 下载APK*/
    public void downloadApk(){
        //开启下载apk的线程
        mDownloadThread = new Thread(new DownloadApk());
        // The thread exits right after enqueuing; the callback does the work later.
        mDownloadThread.start(); //*************************开启线程*************************
    }

    /**
     * The streams are kept in fields so that finally can close whichever of them were opened.
     */
    private class DownloadApk implements Runnable{
        InputStream is;
        FileOutputStream fos;
        //下载新APK
        public DownloadApk() {
        }

        @Override
        public void run() {
            // The listener is empty; this class counts bytes only for the debug log.
            downloadFile(mUrl, new CheckNewVersionUtils.ProgressListener() {
                @Override
                public void onProgress(long currentBytes, long contentLength, boolean done) {
                }
            }, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Connection failures show the hint toast and nothing else.
                    ToastUtil.showToast(ContextUtil.getInstance(),ContextUtil.getInstance().getString(R.string.root_downloading_failed_redfinger_hint));
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    if(response == null){
                        return;
                    }
                    try {
                        if(!response.isSuccessful()){ //错误状态，下载失败
                            // Sent to the IOException branch, which shows the hint and queues an
                            // ERROR:10003 toast.
                            throw new IOException("HTTP " + response.code());
                        }
                        //APK存储在独立目录AisAppDownloadLoc
                        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                                "AisAppDownloadLoc";
                        File outDownFile = new File(filePath);
                        if(!outDownFile.exists()){ //路径不存在，生成路径
                            outDownFile.mkdirs();
                        }

                        //截取出apk文件名
                        String[] fileDirStrs = mUrl.split("/");
                        // split drops trailing empty strings, so "a/b/app.apk" gives "app.apk" and
                        // "a/b/" gives "b"; any query text after the last slash stays in the name.
                        String netPackName = fileDirStrs[fileDirStrs.length - 1];

                        File apkFile = new File(filePath, netPackName);
                        // FileOutputStream truncates an existing file with the same name.
                        fos = new FileOutputStream(apkFile);//将数据写入到apk文件中
                        is = response.body().byteStream();//获取下载的apk文件流
                        byte[] bys = new byte[8192]; //创建字节数组
                        int len;
                        int progress = 0;
                        // Copies in chunks of up to 8192 bytes, sleeping 1 ms before each write
                        // and flushing after it.
                        while((len = is.read(bys)) != -1){
                            try {
                                Thread.sleep(1);
                                fos.write(bys,0,len); //将数组中的文件写入到新建的文件中
                                fos.flush();
                                progress += len;
                                Log.d(TAG, "---------progress: " + progress);
                            } catch (InterruptedException e) {
                                Message msg = Message.obtain();
                                msg.what = SHOW_ERROR;
                                msg.obj = "ERROR:10002";
                                handler.sendMessage(msg);
                            }
                        }
                        //安装，此为关键流程，开始
                        final String inStallAuthorities = "com.imodgames.installAPk.provider";

                        // Reached only after the body has been read to its end. The finally block
                        // runs after this call returns, so both streams are closed only after
                        // installApp has been invoked.
                        AppUtils.installApp(apkFile,inStallAuthorities);
                        return;
                    } catch(IOError e){
                        ToastUtil.showToast(ContextUtil.getInstance(),ContextUtil.getInstance().getString(R.string.root_downloading_failed_redfinger_hint));
                    } catch(java.io.InterruptedIOException e){
                        ToastUtil.showToast(ContextUtil.getInstance(),ContextUtil.getInstance().getString(R.string.root_downloading_failed_redfinger_hint));
                        return;
                    } catch(IOException e){
                        ToastUtil.showToast(ContextUtil.getInstance(),ContextUtil.getInstance().getString(R.string.root_downloading_failed_redfinger_hint));
                        Message msg = Message.obtain();
                        msg.what = SHOW_ERROR;
                        msg.obj = "ERROR:10003";
                        handler.sendMessage(msg);
                    } catch(Exception e){
                        ToastUtil.showToast(ContextUtil.getInstance(),ContextUtil.getInstance().getString(R.string.root_downloading_failed_redfinger_hint));
                        Message msg = Message.obtain();
                        msg.what = SHOW_ERROR;
                        msg.obj = "ERROR:10003";
                        handler.sendMessage(msg);
                    }finally{
                        // Runs on every exit, including the successful return after installApp.
                        if(is != null){
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            is = null;
                        }
                        if(fos != null){
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            fos = null;
                        }
                    }
                }
            });
        }
    }


}
