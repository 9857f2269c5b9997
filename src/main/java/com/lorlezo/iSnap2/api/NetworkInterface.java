/*
 * Declares the HTTP calls the app makes to one web API, which Retrofit turns into Call objects
 * that the holder then runs or queues. Every endpoint takes a key and a token as query parameters.
 * The account calls (login, password reset, registration, profile, password change, Facebook
 * sign-in) are form-encoded POSTs with their data in the body. Reads of user, sales, earnings,
 * payment tickets, images and categories are GETs with query parameters. Two paths are shared:
 * getSalesData and getEarnings each have a paged variant that adds only a page parameter.
 */
package com.lorlezo.iSnap2.api;

import com.lorlezo.iSnap2.models.api.responses.ApiResponseEarningsData;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseForgotPassword;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseImageData;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseLogin;
import com.lorlezo.iSnap2.models.api.responses.ApiResponsePaymentTickets;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseRegister;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseSalesData;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseUpdatePassword;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseUpdateUserData;
import com.lorlezo.iSnap2.models.api.responses.ImageCategories;
import com.lorlezo.iSnap2.models.api.responses.PostResponseBase;
import com.lorlezo.iSnap2.models.api.responses.UserData;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Package-private, so only code in this package can build a client from it; Retrofit supplies the
 * implementation at runtime.
 */
interface NetworkInterface {

  /**
   * The single user_login field takes either a username or an email, and the reply is parsed as
   * ApiResponseLogin, the same type the Facebook sign-in uses.
   */
  @FormUrlEncoded @POST("/edd-api/userLogin") Call<ApiResponseLogin> loginEmail(
      @Query("key") String key, @Query("token") String token,
      @Field("user_login") String usernameOrEmail,
      @Field("user_pass") String password
  );

  @FormUrlEncoded @POST("/edd-api/forgotPassword") Call<ApiResponseForgotPassword> forgotPassword(
      @Query("key") String key, @Query("token") String token,
      @Field("user_login") String usernameOrEmail
  );

  /**
   * username fills user_login and email fills user_email, so the two can differ.
   */
  @FormUrlEncoded @POST("/edd-api/saveUser") Call<ApiResponseRegister> registerEmail(
      @Query("key") String key, @Query("token") String token,
      @Field("i_am_a_photographer") String isPhotoGrapher,
      @Field("user_login") String username,
      @Field("user_pass") String password,
      @Field("user_email") String email,
      @Field("first_name") String firstName,
      @Field("last_name") String lastName
  );

  /**
   * Unlike the other reads, the reply is parsed straight into UserData rather than into an
   * ApiResponse wrapper type.
   */
  @GET("/edd-api/getUserData") Call<UserData> getUserData(
      @Query("key") String key, @Query("token") String token,
      @Query("photographer_id") String photographerId
  );

  @FormUrlEncoded @POST("/edd-api/updateProfile") Call<ApiResponseUpdateUserData> updateProfile(
      @Query("key") String key, @Query("token") String token,
      @Field("photographer_id") String photographerId,
      @Field("user_email") String userEmail, @Field("address") String address,
      @Field("phone_number") String phoneNumber
  );

  @FormUrlEncoded @POST("/edd-api/changePassword") Call<ApiResponseUpdatePassword> changePassword(
      @Query("key") String key, @Query("token") String token,
      @Field("photographer_id") String photographerId,
      @Field("new_password") String newPassword, @Field("old_password") String oldPassword
  );

  /**
   * One endpoint serves both first sign-up and later sign-in, so its reply is always parsed as a
   * login response.
   */
  @FormUrlEncoded @POST("/edd-api/SocialFbSignup") Call<ApiResponseLogin> registerOrLoginFaceBook(
      @Query("key") String key, @Query("token") String token,
      @Field("user_email") String email,
      @Field("fb_user_id") String fbUserId,
      @Field("fb_access_token") String fbAccessToken,
      @Field("i_am_a_photographer") String isPhotoGrapher
  );

  @GET("/edd-api/getSalesData") Call<ApiResponseSalesData> getSalesData(
      @Query("key") String key, @Query("token") String token,
      @Query("photographer_id") String photographerId
  );

  /**
   * Retrofit leaves out a query parameter whose value is null, so a null page sends exactly the
   * request getSalesData sends.
   */
  @GET("/edd-api/getSalesData") Call<ApiResponseSalesData> getSalesDataPageByPage(
      @Query("key") String key, @Query("token") String token,
      @Query("photographer_id") String photographerId,
      @Query("page") Integer page
  );

  @GET("/edd-api/getEarnings") Call<ApiResponseEarningsData> getEarnings(
      @Query("key") String key, @Query("token") String token,
      @Query("photographer_id") String photographerId
  );

  /**
   * Same path as getEarnings; a null page is omitted from the URL, which makes the two requests
   * identical.
   */
  @GET("/edd-api/getEarnings") Call<ApiResponseEarningsData> getEarningsPageByPage(
      @Query("key") String key, @Query("token") String token,
      @Query("photographer_id") String photographerId,
      @Query("page") Integer page
  );

  /**
   * Not form-encoded: the amount and every other value go in the query string, so a Double of 25.5
   * is sent as amount=25.5 and the POST carries no fields.
   */
  @POST("/edd-api/requestPayment") Call<PostResponseBase> requestPayment(
      @Query("key") String key, @Query("token") String token,
      @Query("photographer_id") String photographerId,
      @Query("amount") Double amount
  );

  /**
   * Named for earnings but reads the getPaymentTickets path.
   */
  @GET("/edd-api/getPaymentTickets") Call<ApiResponsePaymentTickets> getEarningsTickets(
      @Query("key") String key, @Query("token") String token,
      @Query("photographer_id") String photographerId
  );

  /**
   * Both offset and limit are passed through as given, and either one left null is dropped from
   * the URL.
   */
  @GET("/edd-api/getImages") Call<ApiResponseImageData> getImages(
      @Query("key") String key, @Query("token") String token,
      @Query("photographer_id") String photographerId,
      @Query("offset") Integer offset,
      @Query("limit") Integer limit
  );

  /**
   * Returns the same response type as getImages, with the image chosen by image_id.
   */
  @GET("/edd-api/getImageData") Call<ApiResponseImageData> getImageData(
      @Query("key") String key, @Query("token") String token,
      @Query("photographer_id") String photographerId,
      @Query("image_id") String imageId
  );

  @GET("/edd-api/getImageCategories") Call<ImageCategories> getImageCategories(
      @Query("key") String key, @Query("token") String token
  );
}
