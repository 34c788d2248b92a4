/*
 * Fetches the script list from the server and fills a ListView with it, or shows a hint TextView
 * when there is nothing to show. The request from RetrofitApiManager runs on the IO scheduler and
 * the observer runs on the main thread, so the view changes in onNext and onError happen there. A
 * response is Base64-decoded as UTF-8 and parsed by Gson as a Regist_Return. Its userid field is
 * then parsed again as a JSON array of Script_Apps, and entries whose pageName equals this app's
 * package name are left out.
 */
package ui.util.network_util;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import api.ContextUtil;
import api.tcapi;

import com.ais.em.qqxw.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import pcservice.Bean.Regist_Return;

import ui.activity.MainActivity;
import ui.adapter.AdapterScriptsItem;
import ui.bean.Script_Apps;
import ui.util.Base64Util;
import ui.util.ToastUtil;
import ui.util.retrofits.RetrofitApiManager;

/**
 * 从服务器获取、并显示脚本列表
 */

public class ProcessDisplayScripts {

    /**
     * Static, so the last parse is kept between calls. onNext clears both fields before parsing,
     * so the adapter is built only from the current response.
     */
    private static Regist_Return regist_return = null;
    private static Script_Apps[] script_apps = null;

    //通过服务器获取，并加载
    public static void loadAllScriptsDate(ListView listView, TextView hintTv){
        //请求服务器，及时加载
        RetrofitApiManager.getInstance().getApiService().sendTyTServlet() //基类获取接口
                .subscribeOn(Schedulers.io())  //在IO线程请求服务器
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                    }
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull String resultStr) {
                        regist_return = null;//只用本次返回的结果
                        script_apps = null;
                        if(resultStr != null) {
                            //Base64解码
                            String decodeStrResult = Base64Util.base64DecodeString(resultStr,"utf-8");
                            Gson gson = new Gson();//解析类

                                //第一层解析
                                try {
                                    // If decoding yields null, regist_return stays null and the
                                    // field access on the next line throws; the generic catch then
                                    // sends it to onError.
                                    if(decodeStrResult != null){
                                        regist_return = gson.fromJson(decodeStrResult, Regist_Return.class);
                                    }
                                    if(regist_return.userid != null){
                                        script_apps = gson.fromJson(regist_return.userid, Script_Apps[].class);
                                    }

                                    ArrayList<Script_Apps> appList = new ArrayList<>();
                                    //请求服务器脚本为空
                                    if(script_apps == null || script_apps.length <= 0){
                                        ToastUtil.showToast(ContextUtil.getInstance(),ContextUtil.getInstance().
                                                getString(R.string.html_load_script_list_date_failed01)); //未获取到脚本内容
                                        listView.setVisibility(View.GONE);
                                        hintTv.setVisibility(View.VISIBLE);
                                    }else {
                                        //同时过滤本应用
                                        for (Script_Apps script_app : script_apps){
                                            String myPackName = tcapi.getMyPackName();
                                            // Compares against tcapi.getMyPackName(); an entry
                                            // with a null pageName throws and ends in onError.
                                            if(!script_app.pageName.equals(myPackName)){ //过滤本应用
                                                appList.add(script_app);
                                            }
                                        }
                                        listView.setVisibility(View.VISIBLE);
                                        hintTv.setVisibility(View.GONE);
                                    }
                                    AdapterScriptsItem adapterScriptsItem = new AdapterScriptsItem(MainActivity.mActivityThis, appList);
                                    listView.setAdapter(adapterScriptsItem);
                                } catch(JsonSyntaxException e){
                                    e.printStackTrace();
                                    // onError is called directly here as an ordinary method, so it
                                    // runs on the main thread like onNext.
                                    onError(e);
                                    return;
                                }catch (Exception e){
                                    e.printStackTrace();
                                    onError(e);
                                    return;
                                }
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        // Also reached when the request itself fails. Unlike the empty-list path,
                        // this one replaces the list with the hint and sets its text to the
                        // no-data message and its color to color_ce102c.
                        ToastUtil.showToast(ContextUtil.getInstance(),ContextUtil.getInstance().
                                getString(R.string.html_load_script_list_date_failed));
                        listView.setVisibility(View.GONE);
                        hintTv.setVisibility(View.VISIBLE);
                        hintTv.setText(ContextUtil.getInstance().getString(R.string.html_server_no_date));
                        hintTv.setTextColor(ContextUtil.getInstance().getResources().getColor(R.color.color_ce102c));
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }
}
