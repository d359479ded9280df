/*
 * Declares the Retrofit endpoints. Each method maps to a POST path relative to the base URL that
 * ApiClient sets, and returns a Call that the caller must enqueue or execute. Requests use one of
 * three shapes: form-encoded with @Field or @FieldMap, multipart with @PartMap and @Part, or a
 * POST with no body for the fixed lookup lists. The Gson converter that ApiClient registers parses
 * each response into the declared model type.
 */
package com.fenvidex.network;

import com.fenvidex.model.AdvertiseResponse;
import com.fenvidex.model.CMSResponse;
import com.fenvidex.model.CategoryResponse;
import com.fenvidex.model.ChatResponse;
import com.fenvidex.model.CityResponse;
import com.fenvidex.model.CommonResponse;
import com.fenvidex.model.ProductResponse;
import com.fenvidex.model.SignUpResponse;
import com.fenvidex.model.UserResponse;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public interface ApiService {

    @FormUrlEncoded
    @POST("user_sign_up")
    Call<SignUpResponse> signUp(@FieldMap HashMap<String, String> hashmap);

    @FormUrlEncoded
    @POST("edit_user_token")
    Call<CommonResponse> updateDeviceToken(@FieldMap HashMap<String, String> hashmap);

    /**
     * Sign-in returns the same SignUpResponse type as sign-up, so both responses are parsed the
     * same way.
     */
    @FormUrlEncoded
    @POST("user_sign_in")
    Call<SignUpResponse> signIn(@FieldMap HashMap<String, String> hashmap);

    @FormUrlEncoded
    @POST("forgot_password")
    Call<CommonResponse> forgotPassword(@FieldMap HashMap<String, String> hashmap);

    /**
     * Each PartMap entry becomes a part named by its key. The image part carries its own name in
     * MultipartBody.Part, and Retrofit omits the image part when it is null.
     */
    @Multipart
    @POST("edit_user_profile")
    Call<SignUpResponse> updateProfile(@PartMap HashMap<String, RequestBody> partMap,
                                       @Part MultipartBody.Part image);

    @POST("get_category_list")
    Call<CategoryResponse> getCategories();

    @POST("get_city_list")
    Call<CityResponse> getCity();

    @POST("get_cms_list")
    Call<CMSResponse> getCMS();

    @FormUrlEncoded
    @POST("get_sub_category_list")
    Call<CategoryResponse> getSubCategories(@Field("category_id") String category_id);

    @FormUrlEncoded
    @POST("get_product_list")
    Call<ProductResponse> getProduct(@Field("category_id") String category_id,
                                     @Field("city_id") String city_id,
                                     @Field("user_id") String user_id);

    @FormUrlEncoded
    @POST("get_latest_product_list")
    Call<ProductResponse> getRandomProduct(@Field("city_id") String city_id);

    @FormUrlEncoded
    @POST("get_search_product_list")
    Call<ProductResponse> getSearchedProduct(@Field("city_id") String city_id,
                                             @Field("keyword") String keyword);

    @FormUrlEncoded
    @POST("get_product_detail")
    Call<ProductResponse> productDetail(@Field("product_id") String product_id);

    @FormUrlEncoded
    @POST("save_user_chat")
    Call<CommonResponse> sendMessage(@FieldMap HashMap<String, String> hashmap);

    /**
     * SellerchatFragment calls this with the stored user id. The whole list comes back, and that
     * fragment filters it by flag.
     */
    @FormUrlEncoded
    @POST("get_chat_user_list")
    Call<UserResponse> getChatUserList(@Field("user_id") String user_id);

    /**
     * The conversation to fetch is described entirely by the caller's map entries.
     */
    @FormUrlEncoded
    @POST("get_user_chat ")
    Call<ChatResponse> getChat(@FieldMap HashMap<String, String> hashmap);

    @FormUrlEncoded
    @POST("delete_user_advertise")
    Call<CommonResponse> deleteAdvertise(@Field("advertise_id") String advertise_id);

    @FormUrlEncoded
    @POST("deleteproduct")
    Call<CommonResponse> deleteProduct(@Field("product_id") String product_id);

    /**
     * Every element of image_status and every element of image_id becomes its own part under that
     * one name, in list order. Each element of the image list is sent as its own part, and the
     * video and thumbnail are single parts.
     */
    @Multipart
    @POST("update_user_product_new")
    Call<CommonResponse> UpdateProduct(@PartMap HashMap<String, RequestBody> partMap,
                                       @Part ArrayList<MultipartBody.Part> image,
                                       @Part("image_status[]") ArrayList<RequestBody> image_status,
                                       @Part("image_id[]") ArrayList<RequestBody> image_id,
                                       @Part MultipartBody.Part video,
                                       @Part MultipartBody.Part video_thumbnail);

    /**
     * These two lookups list what belongs to one user, keyed by user_id.
     */
    @FormUrlEncoded
    @POST("get_user_product_list")
    Call<ProductResponse> getUserProduct(@Field("user_id") String user_id);

    @FormUrlEncoded
    @POST("get_user_advertise_list")
    Call<AdvertiseResponse> getUserAdvertise(@Field("user_id") String user_id);

    @Multipart
    @POST("save_user_advertise")
    Call<CommonResponse> saveAdvertise(@PartMap HashMap<String, RequestBody> partMap,
                                       @Part MultipartBody.Part image);

    @FormUrlEncoded
    @POST("get_advertise_list")
    Call<AdvertiseResponse> getAdvertise(@Field("category_id") String category_id);

    /**
     * This takes the same product_id as productDetail and also returns a ProductResponse, but it
     * posts to a different path.
     */
    @FormUrlEncoded
    @POST("get_edit_product")
    Call<ProductResponse> getEditProduct(@Field("product_id") String product_id);

    /**
     * This has the same multipart layout as UpdateProduct but without the image_id parts, since it
     * creates a new product.
     */
    @Multipart
    @POST("save_user_product")
    Call<CommonResponse> uploadProduct(@PartMap HashMap<String, RequestBody> partMap,
                                       @Part ArrayList<MultipartBody.Part> image,
                                       @Part("image_status[]") ArrayList<RequestBody> image_status,
                                       @Part MultipartBody.Part video,
                                       @Part MultipartBody.Part video_thumbnail);

    /**
     * The three flag setters share one shape, a user_id and a flag string, and differ only in the
     * path they post to.
     */
    @FormUrlEncoded
    @POST("edit_privacy_flag")
    Call<CommonResponse> setPrivacyFlag(@Field("user_id") String user_id,
                                        @Field("flag") String flag);

    @FormUrlEncoded
    @POST("edit_general_flag")
    Call<CommonResponse> setGeneralFlag(@Field("user_id") String user_id,
                                        @Field("flag") String flag);

    @FormUrlEncoded
    @POST("edit_chat_flag")
    Call<CommonResponse> setChatFlag(@Field("user_id") String user_id,
                                     @Field("flag") String flag);

    @FormUrlEncoded
    @POST("remove_user_account")
    Call<CommonResponse> deleteAccount(@Field("user_id") String user_id);

    /**
     * The video is removed by product id, while an image is removed by its own image id.
     */
    @FormUrlEncoded
    @POST("remove_product_video")
    Call<CommonResponse> removeVideo(@Field("product_id") String product_id);

    @FormUrlEncoded
    @POST("remove_product_image")
    Call<CommonResponse> removeImage(@Field("image_id") String image_id);
}
