/*
 * Uploads the stored script error log to the server from a background thread. That thread prepares
 * a Looper so it can show toasts and keep running until the upload callback answers. The log text
 * is first written to errLogs.txt under the app's ais_script folder on external storage. It is
 * then sent as a multipart file with the package name and device id. Success or failure is shown
 * as a toast, then the looper is ended so the thread can exit.
 */
package ui.util.network_util;

import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import api.ContextUtil;
import api.tcapi;

import com.ais.em.qqxw.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ui.util.DeviceUtil;
import ui.util.ToastUtil;
import ui.util.log_util.DeleteLogUtil;
import ui.util.retrofits.ApiService;

/**
 * 上传失败的脚本日志给管理后台处理，以便分析错误出在哪里
 */
public class UploadErrorLog {

    public void uploadErrLogs() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The Looper lets this worker thread show toasts, and later Looper.loop() keeps it
                // alive until a callback calls quit().
                Looper.prepare();
                final Looper uploadLooper = Looper.myLooper();
                String logFileLoc = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ais_script" + File.separator + tcapi.getMyPackName();
                ToastUtil.showToast(ContextUtil.getInstance(), ContextUtil.getInstance().getString(R.string.uploaded_hint));

                //参数
                Map<String, String> paramRcMap = new HashMap<>();

                String packName = ContextUtil.getInstance().getPackageName();
                String deviceID = DeviceUtil.getDeviceId(ContextUtil.getInstance());

                paramRcMap.put("pageName", packName);
                paramRcMap.put("deviceNo", deviceID);

                String errLogStr = DeleteLogUtil.getLogsContents();
                // When there is no log text, the thread returns without entering Looper.loop(), so
                // nothing is uploaded and no result toast is shown.
                if (errLogStr != null) {
                    String errFilename = logFileLoc + File.separator + "errLogs.txt";

                    ApiService service = UploadApi.getDefault();
                    File errLogfile = new File(errFilename);

                    try {
                        // Overwrites any earlier errLogs.txt. If the write fails, the exception is
                        // only printed and the upload still goes ahead with whatever is in the
                        // file.
                        FileOutputStream fosErr = new FileOutputStream(errLogfile);
                        fosErr.write(errLogStr.getBytes());
                        fosErr.close();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // create RequestBody instance from file
                    RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), errLogfile);

                    // MultipartBody.Part is used to send also the actual file name
                    MultipartBody.Part body1 = MultipartBody.Part.createFormData("aFile", errLogfile.getName(), requestFile);

                    // finally, execute the request
                    try {
                        // Retrofit on Android runs enqueue callbacks on the main thread. They quit
                        // uploadLooper by the captured reference, not through Looper.myLooper().
                        Call<String> call = service.uploadErrLogFileServlet(paramRcMap, body1);
                        Log.d("cq", "日志已经发送： call  " + call);
                        call.enqueue(new Callback<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                ToastUtil.showToast(ContextUtil.getInstance(), ContextUtil.getInstance().getString(response.isSuccessful() ? R.string.upload_success_hint : R.string.upload_fail_hint));
                                uploadLooper.quit();

                                Log.d("cq", "onResponse： call  " + (response.body() != null ? response.body().trim() : null));
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                ToastUtil.showToast(ContextUtil.getInstance(), ContextUtil.getInstance().getString(R.string.upload_fail_hint));
                                uploadLooper.quit();

                                Log.d("cq", "onResponse： call  " + call.toString());
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A quit before Looper.loop() starts makes the loop return at once, so the
                        // thread still ends.
                        uploadLooper.quit();
                    }


                    Looper.loop();
                }
            }
        }).start();
    }
}
