/*
 * Shows floating overlay windows over other apps and, for the first one, checks for and downloads
 * a newer script file. The check window is added, then a background thread sends the stored
 * version to the server. The reply either ends the flow or starts a download that reports progress
 * to a main-thread handler. The views, window parameters, progress total and parsed reply are
 * shared static fields, so only one window is live at a time. Every exit path calls
 * certainCloseFloatWnd() before launchTFloatWindow(), which restarts the floating service. The
 * second window, for devices without root, instead ends the app when the user dismisses it.
 */
package ui.util.network_util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import api.ContextUtil;
import api.tcapi;

import app.ais.dev.TFloatWinService;

import com.ais.em.qqxw.R;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import pcservice.Bean.TapRcMsg;

import ui.activity.MainActivity;
import ui.util.AisVersionUtil;
import ui.util.SpUtils;
import ui.util.retrofits.RetrofitApiManager;
import ui.util.shell_root.AppUtils;

public class ProcessTap_RcUpdate {

     static FrameLayout mHtml5FloatFlameLayout;
    /**
     * Parsed server reply for the current check. It is read when the download finishes, to store
     * its versionCode.
     */
    private static TapRcMsg tapRcMsg = null;
     static WindowManager.LayoutParams wmHtml5WndParams;//等待窗口
     static WindowManager mHtml5WindowManager;

    private static TextView mProgressTv;//进度条

    public static int UPDATE_PROGRESSBAR = 1;
    public static int MAX_PROGRESSBAR = 2;//最大进度
    public static int FINISH_PROGRESSBAR = 3;//完成
    public static int NET_WORK_ERR = 4;//错误
    /**
     * Total download size, set by MAX_PROGRESSBAR. Zero means no total has arrived yet, and
     * progress updates are then ignored.
     */
    private static int mTotalPregress = 0;

    /**
     * Bound to the main looper, so the download code can post progress from any thread and the
     * text view is still only touched on the UI thread.
     */
    private static Handler mDownloadProgressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                // The mTotalPregress > 0 test keeps the division below from dividing by zero.
                // Multiplying by 100 before dividing keeps integer precision: 500 bytes of 2000
                // gives 500*100/2000 = 25, shown as "25%".
                if (msg.what == UPDATE_PROGRESSBAR && mTotalPregress > 0) {
                    long cur = ((Long) (msg.obj)) * 100;
                    int pro = (int) (cur / mTotalPregress);
                    String proText = pro + "%";
                    mProgressTv.setText(proText);
                } else if (msg.what == MAX_PROGRESSBAR) {
                    Log.d("cq", "-----mTotalPregress: " + mTotalPregress);
                    // The size arrives as a Long and is narrowed to int here.
                    mTotalPregress = ((Long) (msg.obj)).intValue();
                    mProgressTv.setText("0%");
                    mProgressTv.setVisibility(View.VISIBLE);
                } else if (msg.what == FINISH_PROGRESSBAR && mHtml5FloatFlameLayout != null) {//窗口已关闭则下载已中止
                    Log.d("cq", "-----FINISH_PROGRESSBAR: ");
                    if (tapRcMsg != null && tapRcMsg.versionCode != null) {//下载完成才记录新版本
                        SpUtils.putString(ContextUtil.getInstance(), "md5_code", tapRcMsg.versionCode);
                    }
                    certainCloseFloatWnd();//关闭界面
                    launchTFloatWindow();
                } else if (msg.what == NET_WORK_ERR && mHtml5FloatFlameLayout != null) {
                    Log.d("cq", "-----NET_WORK_ERR: ");
                    // The error text is set just before the window is removed on the next line.
                    mProgressTv.setText(ContextUtil.getInstance().getText(R.string.download_error_icon));
                    certainCloseFloatWnd();//关闭界面
                    launchTFloatWindow();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //检测是否需要更新tap_rc文件
    public static void createExistTheTap_RcFloatWindow(Application application) {
        // Fresh parameters are built on every call, because certainCloseFloatWnd() sets
        // wmHtml5WndParams to null.
        wmHtml5WndParams = new WindowManager.LayoutParams();
        mHtml5WindowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);

        // Android O and later only accept TYPE_APPLICATION_OVERLAY for windows over other apps, so
        // the older TYPE_TOAST is used only below O.
        wmHtml5WndParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST;

        wmHtml5WndParams.format = PixelFormat.RGBA_8888;
        // With both flags, the window never takes key focus, and touches outside its bounds go to
        // the app underneath.
        wmHtml5WndParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmHtml5WndParams.gravity = Gravity.CENTER;
        wmHtml5WndParams.alpha = 1.0f;

        wmHtml5WndParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmHtml5WndParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The layout is only inflated when none exists. Closing sets the field to null, so each
        // new check gets a fresh view.
        if (mHtml5FloatFlameLayout == null) {
            mHtml5FloatFlameLayout = (FrameLayout) LayoutInflater.from(application).inflate(R.layout.wait_loading_taprc, null);
        }

        mProgressTv = mHtml5FloatFlameLayout.findViewById(R.id.load_app_data_progress_txt);
        ImageView closeWndIv = mHtml5FloatFlameLayout.findViewById(R.id.close_loading_window_iv);
        // Closing by hand also sets the download flag in certainCloseFloatWnd() to false. Because
        // the layout is then null, the handler ignores any later finish or error messages.
        closeWndIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                certainCloseFloatWnd();
                launchTFloatWindow();
            }
        });

        mHtml5WindowManager.addView(mHtml5FloatFlameLayout, wmHtml5WndParams);
        // The network check runs off the main thread. "1.0" is used when no version has been
        // stored under "md5_code", for example on first run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String localPackName = tcapi.getMyPackName();
                String versionCode = SpUtils.getString(ContextUtil.getInstance(), "md5_code", "1.0");
                checkTheLattest_Tap_rc_File(localPackName, versionCode);
            }
        }).start();
    }

    /**
     * Sends package name, version and type "0" on an io thread and handles the reply on the main
     * thread. The reply is either a marker string meaning "no update", which ends the flow, or
     * "url;description;version".
     */
    public static void checkTheLattest_Tap_rc_File(String localPackName, String versionCode) {
        Map<String, String> paramRcMap = new HashMap<>();

        paramRcMap.put("pageName", localPackName); //脚本包名
        paramRcMap.put("version", versionCode);//当前版本号
        paramRcMap.put("type", "0");//就是本地手机脚本

        RetrofitApiManager.getInstance()
                .getApiService()
                .sendGetTapRcUrlServlet(paramRcMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull String resultStr) {
                        // Clears any earlier result first, so a bad or short reply cannot reuse a
                        // url or versionCode from a previous check.
                        tapRcMsg = null;//只用本次返回的结果
                        if (resultStr != null) {
                            //解析数据
                            if (!resultStr.equals(ContextUtil.getInstance().getString(R.string.main_update_ais_app))) {

                                // A reply like "u;d;7" fills url "u", description "d" and
                                // versionCode "7". Extra fields are ignored. With fewer than three
                                // fields tapRcMsg stays null, and the else branch below closes the
                                // window.
                                String[] strArr = resultStr.split(";");
                                if (strArr != null && strArr.length >= 3) {
                                    tapRcMsg = new TapRcMsg();
                                    tapRcMsg.url = strArr[0];
                                    tapRcMsg.description = strArr[1];
                                    tapRcMsg.versionCode = strArr[2];
                                }
                            } else {

                                certainCloseFloatWnd();//关闭等待窗口
                                launchTFloatWindow();//显示ais助手
                                return;
                            }

                            if (tapRcMsg != null && tapRcMsg.url != null) {
                                Log.d("cq", "tapRcMsg-------------> url : " + tapRcMsg.url);

                                // The download reports to mDownloadProgressHandler. The overlay
                                // stays open until a FINISH or NET_WORK_ERR message closes it.
                                CheckNewTap_RcUtils checkNewTap_RcUtils = new CheckNewTap_RcUtils(tapRcMsg.url, mDownloadProgressHandler);
                                checkNewTap_RcUtils.downloadApk();
                            } else {
                                certainCloseFloatWnd();//关闭等待窗口
                                launchTFloatWindow();//显示ais助手
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // A network or parse failure is only logged. The user still lands on the
                        // floating assistant, the same as when there is no update.
                        Log.d("cq", ContextUtil.getInstance().getString(R.string.html_load_script_list_date_failed) + "  :  " + e.getMessage());
                        certainCloseFloatWnd();//关闭等待窗口
                        launchTFloatWindow();//显示ais助手
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * 检测是否有强制更新的脚本类型的APP
     */
    private static void checkTheNeedForceUpdateVersion() {

        // Uses MainActivity.mActivityThis for the version name, so MainActivity must already have
        // set it.
        String localPackName = tcapi.getMyPackName();
        String versionCode = AisVersionUtil.getVerName(MainActivity.mActivityThis);
        AisVersionUtil.checkTheLattestScriptVersion(localPackName, versionCode, "activity");
    }

    /**
     * 更新完毕成功或者报错，则显示AIS界面
     */
    public static void launchTFloatWindow() {
        // The service is stopped and then started again with float_win_type 0. An already running
        // instance is therefore replaced and starts from its first screen.
        Intent serviceIntent = new Intent(ContextUtil.getInstance(), TFloatWinService.class);  //代表启动的服务
        ContextUtil.getInstance().stopService(serviceIntent);
        serviceIntent.putExtra("float_win_type", 0);  //用其来启动服务，启动ais助手起始界面
        serviceIntent.putExtra("ais_debug_msg", "ais_debug_msg_value");

        ContextUtil.getInstance().startService(serviceIntent);
        // The forced-update check runs after every exit from the update flow, whether it
        // succeeded, failed or was closed.
        checkTheNeedForceUpdateVersion();
    }

    /**
     * Does nothing when no window is shown, so calling it twice is harmless. It removes the view
     * and sets the layout and parameters to null, and sets CheckNewTap_RcUtils.mIsStillDownload to
     * false.
     */
    public static void certainCloseFloatWnd() {
        if (mHtml5FloatFlameLayout != null) {
            mHtml5WindowManager.removeView(mHtml5FloatFlameLayout);
            mHtml5FloatFlameLayout.setVisibility(View.GONE);
            mHtml5FloatFlameLayout = null;
            wmHtml5WndParams = null;

            CheckNewTap_RcUtils.mIsStillDownload = false;
        }
    }

    /**
     * 创建进入系统未root的windows风格对话框
     *
     * @param application
     */
    public static void createNoRootDeviceFloatWindow(final Application application) {
        // Uses the same shared static fields as the update window, so both windows cannot be shown
        // at once.
        wmHtml5WndParams = new WindowManager.LayoutParams();
        mHtml5WindowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);

        // Below N (M and older) TYPE_TOAST is used, O and later use TYPE_APPLICATION_OVERLAY, and
        // N to N_MR1 fall through to TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmHtml5WndParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            wmHtml5WndParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            Log.d("cq", "-----------WindowManager.LayoutParams.TYPE_PHONE;---------");
            wmHtml5WndParams.type = WindowManager.LayoutParams.TYPE_PHONE;//這里是關鍵，使用TYPE_PHONE
        }

        wmHtml5WndParams.format = PixelFormat.RGBA_8888;
        wmHtml5WndParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmHtml5WndParams.gravity = Gravity.CENTER;
        wmHtml5WndParams.alpha = 1.0f;

        wmHtml5WndParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmHtml5WndParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // When a layout is still held from a window that was not closed, it is reused as is. It is
        // not re-inflated from dialog_not_rooted_device.
        if (mHtml5FloatFlameLayout == null) {
            mHtml5FloatFlameLayout = (FrameLayout) LayoutInflater.from(application).inflate(R.layout.dialog_not_rooted_device, null);
        }

        ImageView closeWndIv = mHtml5FloatFlameLayout.findViewById(R.id.root_iv_close);
        closeWndIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                certainCloseFloatWnd();
                MainActivity.closeApp();//如果权限获取不成功，手机没有root（没有su）权限，则直接推出应用
            }
        });

        Button closeBtn = mHtml5FloatFlameLayout.findViewById(R.id.root_btn_certain_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                certainCloseFloatWnd();
                MainActivity.closeApp();//如果权限获取不成功，手机没有root（没有su）权限，则直接推出应用
            }
        });

        TextView titleTv = mHtml5FloatFlameLayout.findViewById(R.id.root_page_title_tv);
        titleTv.setText(ContextUtil.getInstance().getString(R.string.app_name));

        TextView noRootCaution = mHtml5FloatFlameLayout.findViewById(R.id.root_script_name_tv);
        noRootCaution.setText(ContextUtil.getInstance().getString(R.string.root_dlg_title));

        TextView dirctionForUseTv = mHtml5FloatFlameLayout.findViewById(R.id.root_direction_for_use_tv);
        dirctionForUseTv. setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //打开远程安卓ROOT授权教程
                Uri uri_use = Uri.parse("http://www.guide.example/usersbook.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri_use);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//从Application启动
                application.startActivity(intent);
                certainCloseFloatWnd();
                MainActivity.closeApp();//如果权限获取不成功，手机没有root（没有su）权限，则直接推出应用
            }
        });

        // Its label and action depend on whether that package is installed.
        Button installRedFingerBtn = mHtml5FloatFlameLayout.findViewById(R.id.root_install_red_finger_btn);
        //---------是否安装红手指
        if (AppUtils.isInstallApp("com.redfinger.app")) {
            installRedFingerBtn.setText(ContextUtil.getInstance().getString(R.string.root_open_red_finger));
            //推出AIS助手，启动红手指
            installRedFingerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.launchApp("com.redfinger.app");
                    certainCloseFloatWnd();
                    MainActivity.closeApp();//如果权限获取不成功，手机没有root（没有su）权限，则直接推出应用
                }
            });

        } else {
            //下载安装红手指远程软件
            installRedFingerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(ContextUtil.getInstance(), ContextUtil.getInstance().getString(R.string.root_downloading_and_install_redfinger_hint), Toast.LENGTH_SHORT).show();
                    String downloadUrl = ContextUtil.getInstance().getString(R.string.root_install_red_finger_downLoc);
                    DownInstallRedFingerUtils downInstallRedFingerUtils = new DownInstallRedFingerUtils(downloadUrl);
                    downInstallRedFingerUtils.downloadApk();
                }
            });
        }

        mHtml5WindowManager.addView(mHtml5FloatFlameLayout, wmHtml5WndParams);
    }

}
