/*
 * Downloads one file from a URL into the package's ais_script folder and reports progress to a
 * Handler supplied by the caller. The constructor stores the URL and puts that Handler in a static
 * field. downloadApk starts a thread whose DownloadApk task calls the static downloadFile, which
 * only enqueues an OkHttp call, so the streaming happens later in the callback on an OkHttp
 * thread. The callback posts MAX_PROGRESSBAR, UPDATE_PROGRESSBAR per chunk and FINISH_PROGRESSBAR,
 * or NET_WORK_ERR on failure, while the instance's own Handler shows error toasts. The static
 * mIsStillDownload flag lets other code stop the copy loop.
 */
package ui.util.network_util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import api.ContextUtil;
import api.tcapi;

import com.ais.em.qqxw.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import ui.util.AlertFloatWindow;
import ui.util.CheckNewVersionUtils;

/**
 * 红手指RC模式，下载文件
 */
public class CheckNewTap_RcUtils {
    /**
     * The "what" value the inner handler reacts to; msg.obj carries an error code that is appended
     * to the toast text.
     */
    public static final int SHOW_ERROR = 1;  //下载超时错误
    /**
     * Shared base client with a 25 s connect timeout and 20 s read and write timeouts.
     * downloadFile derives per-call clients from it with newBuilder, and in OkHttp those share its
     * connection pool and dispatcher.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder().
            connectTimeout(25 * 1000, TimeUnit.MILLISECONDS).
            readTimeout(20 * 1000, TimeUnit.MILLISECONDS).
            writeTimeout(20 * 1000, TimeUnit.MILLISECONDS).build();
    private String mUrl;
    /**
     * Because the field is static, every new instance replaces the Handler used by all downloads.
     * The static downloadFile also reads it, so an instance must be constructed before
     * downloadFile is called, or its error paths have no handler to post to.
     */
    private static Handler mDownloadProgressHandler;  //用于更新UI线程进度对话框进度，直接定义为静态
    private Thread mDownloadThread;
    /**
     * Set to true on each successful response and read by the copy loop; setting it to false from
     * elsewhere ends the loop at the next chunk.
     */
    public static volatile boolean mIsStillDownload; //是否中止当前下载
    /**
     * Taken from the response body. OkHttp reports -1 when the length is unknown, and that value
     * is then posted as both the progress maximum and the finish value.
     */
    private long mContentLength;
    private static final String TAG = "cq";

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs it, so
     * instances must be created on a thread with a Looper, normally the main thread, for the toast
     * to run there.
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

    public CheckNewTap_RcUtils(String url, Handler handler){
        mUrl = url;
        mDownloadProgressHandler = handler;
    }

    /**下载文件*/
    public static void downloadFile(String url, CheckNewVersionUtils.ProgressListener listener, okhttp3.Callback callback) {
        // The network interceptor replaces each response body with a ProgressResponseBody that
        // wraps the original body and the listener, so reading the body feeds the listener.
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
            // Request.Builder.url throws for a malformed URL; the catch posts NET_WORK_ERR and
            // request stays null, so nothing is enqueued.
            request = new Request.Builder().url(url).build();
        }catch (Exception e){
            mDownloadProgressHandler.obtainMessage(AlertFloatWindow.NET_WORK_ERR, null).sendToTarget();
            e.printStackTrace();
        }
        if(request != null){
            // enqueue returns immediately; the callback runs later on an OkHttp dispatcher thread.
            client.newCall(request).enqueue(callback);
        }else {
            mDownloadProgressHandler.obtainMessage(AlertFloatWindow.NET_WORK_ERR, null).sendToTarget();
        }
    }

    /** 下载APK*/
    public void downloadApk(){
        //开启下载apk的线程
        mDownloadThread = new Thread(new DownloadApk());
        // This thread only enqueues the request and then ends; the download itself continues on
        // OkHttp's thread.
        mDownloadThread.start(); //*************************开启线程*************************
    }

    /**
     * The streams are kept in fields so that the finally block in the callback can close whichever
     * of them were opened.
     */
    private class DownloadApk implements Runnable{
        InputStream is;
        FileOutputStream fos;
        //下载新APK
        public DownloadApk() {
        }

        @Override
        public void run() {
            // The progress listener does nothing; progress is reported by the copy loop instead.
            downloadFile(mUrl, new CheckNewVersionUtils.ProgressListener() {
                @Override
                public void onProgress(long currentBytes, long contentLength, boolean done) {
                }
            }, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Connection-level failures only post NET_WORK_ERR; this path shows no toast.
                    mDownloadProgressHandler.obtainMessage(AlertFloatWindow.NET_WORK_ERR, null).sendToTarget();
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    if(response == null){
                        return;
                    }
                    try {
                        if(!response.isSuccessful()){ //错误状态，下载失败
                            // A non-2xx status is turned into an IOException so it reaches the
                            // IOException branch below, which posts NET_WORK_ERR and queues the
                            // ERROR:10003 toast.
                            throw new IOException("HTTP " + response.code());
                        }
                        mIsStillDownload = true;
                        mContentLength = response.body().contentLength(); //获取文件总长度
                        mDownloadProgressHandler.obtainMessage(AlertFloatWindow.MAX_PROGRESSBAR,
                                Long.valueOf(mContentLength)).sendToTarget(); //设置进度条最大值
                        String filePath = tcapi.getsdcardpath() + File.separator +
                                "ais_script" + File.separator + tcapi.getMyPackName();
                        File outDownFile = new File(filePath);
                        if(!outDownFile.exists()){ //路径不存在，生成路径
                            outDownFile.mkdirs();
                        }

                        //从资源获取保存的文件名
                        String netPackName = ContextUtil.getInstance().getString(R.string.download_rc_file_name);

                        // The file name comes from a string resource, so every download writes to
                        // the same file and overwrites it.
                        File apkFile = new File(filePath, netPackName);
                        fos = new FileOutputStream(apkFile);//将数据写入到apk文件中
                        is = response.body().byteStream();//获取下载的apk文件流
                        byte[] bys = new byte[8192]; //创建字节数组
                        int len;
                        int progress = 0;

                        // The flag is checked before each chunk. Each chunk of up to 8192 bytes
                        // follows a 1 ms sleep, is written and flushed, and the running total is
                        // then posted as UPDATE_PROGRESSBAR.
                        while((len = is.read(bys)) != -1 && mIsStillDownload == true){ //同时监控下载状态
                            if(mIsStillDownload == true){
                                try {
                                    Thread.sleep(1);
                                    fos.write(bys,0,len); //将数组中的文件写入到新建的文件中
                                    fos.flush();
                                    progress += len;
                                    Log.d(TAG, "-------------+: " + progress);
                                    mDownloadProgressHandler.obtainMessage(AlertFloatWindow.UPDATE_PROGRESSBAR,
                                            Long.valueOf(progress)).sendToTarget(); //更新进度
                                } catch (InterruptedException e) {
                                    // An interrupt during the sleep queues a toast with
                                    // ERROR:10002, and the loop goes on to the next read.
                                    Message msg = Message.obtain();
                                    msg.what = SHOW_ERROR;
                                    msg.obj = "ERROR:10002";
                                    handler.sendMessage(msg);
                                }
                            } else {  //已终止下载状态
                                mDownloadThread = null;
                            }
                        }
                    } catch(IOError e){
                        // IOError is an Error and not an IOException, so it needs its own catch.
                        // This branch does not return, so FINISH_PROGRESSBAR is still posted after
                        // the finally block, as it is after a normal end or a stop through the
                        // flag.
                        mDownloadProgressHandler.obtainMessage(AlertFloatWindow.NET_WORK_ERR, null).sendToTarget();
                    } catch(java.io.InterruptedIOException e){
                        mDownloadProgressHandler.obtainMessage(AlertFloatWindow.NET_WORK_ERR, null).sendToTarget();
                        return;
                    } catch(IOException e){
                        mDownloadProgressHandler.obtainMessage(AlertFloatWindow.NET_WORK_ERR, null).sendToTarget();
                        Message msg = Message.obtain();
                        msg.what = SHOW_ERROR;
                        msg.obj = "ERROR:10003";
                        handler.sendMessage(msg);
                        return;
                    } catch(Exception e){
                        mDownloadProgressHandler.obtainMessage(AlertFloatWindow.NET_WORK_ERR, null).sendToTarget();
                        Message msg = Message.obtain();
                        msg.what = SHOW_ERROR;
                        msg.obj = "ERROR:10003";
                        handler.sendMessage(msg);
                        return;
                    }finally{
                        // Runs on every exit, including the returns above, and sets each field to
                        // null after closing it.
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
                    //更新进度条
                    mDownloadProgressHandler.obtainMessage(AlertFloatWindow.FINISH_PROGRESSBAR,
                            Long.valueOf(mContentLength)).sendToTarget(); //结束进度
                }
            });
        }
    }

    /**
     * Reads the ro.serialno system property by reflection on android.os.SystemProperties.get. The
     * object passed to invoke is ignored because get is static, and any failure returns null.
     */
    private String getSerialNumber(){
        String serial = null;
        try{
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            serial = (String)get.invoke(clazz, "ro.serialno");
        }catch (Exception e){
            e.printStackTrace();
        }
        return serial;
    }

}
