/*
 * Retrofit description of the backend's three endpoints; String replies rely on the scalars
 * converter, and Observable returns on the RxJava2 adapter set up in RetrofitApiManager.
 */
package ui.util.retrofits;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;

/**
 * 后台接口
 */
public interface ApiService {

    @GET("sendTyTServlet")
    Observable<String> sendTyTServlet();

    @GET("sendGetTapRcUrlServlet")
    Observable<String> sendGetTapRcUrlServlet(@QueryMap Map<String, String> params);

    /**
     * Sends each map entry as a text form part alongside one file part in a multipart body.
     */
    @Multipart
    @POST("uploadErrLogFileServlet")
    Call<String> uploadErrLogFileServlet(@PartMap Map<String, String> params, @Part MultipartBody.Part file);
}
