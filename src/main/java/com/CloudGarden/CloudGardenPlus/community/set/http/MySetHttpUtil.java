/*
 * Wraps the app's account, device and community HTTP calls as static fire-and-forget methods. The
 * request methods build a request (a Gson-serialized JSON body, form parameters or a query
 * string), start it on a new AsyncHttpClient, and in most cases report the outcome by posting an
 * object on the default EventBus. Callers must therefore have a subscriber registered for the
 * matching response type before calling. Failures usually post a locally built instance of the
 * same type carrying a failure code, plus a Toast on the given Context; the verification-code
 * methods post plain Integers instead, and two methods only log. Bitmap helpers shrink an image
 * picked from a Uri and turn bitmaps into PNG streams for the upload calls.
 */
package com.CloudGarden.CloudGardenPlus.community.set.http;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.bean.SimpleResponse.JsonDetailEventCount;
import com.CloudGarden.CloudGardenPlus.community.config.MyApplication;
import com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JosnChangeNickName;
import com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonChangeEmail;
import com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonEventCount;
import com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonFindMyPassword;
import com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonGetUserPostById;
import com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonRegisterBean;
import com.CloudGarden.CloudGardenPlus.community.set.JsonBean.UpLoadPhoto;
import com.CloudGarden.CloudGardenPlus.community.set.bean.RegisterSuccess;
import com.loopj.android.http.AsyncHttpClient;
import com.CloudGarden.CloudGardenPlus.synchttp.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.DeleteDevice;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.FixUpdateDeviceName;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.FixUploadDeviceImage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.StringEntity;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Holds no instance state; the only shared value is the static ip base, and the Context arguments
 * are used for Toasts and string resources, while the JSON posts and GETs register with
 * MyApplication's instance instead.
 */
public class MySetHttpUtil {
    /**
     * Base address used only by getUserEventCount, getUserDetailEventCount and getUserPost; every
     * other method posts to a fixed absolute URL. Because it is public and not final, any code can
     * repoint those three calls at runtime.
     */
    public static String ip = "https://203.0.113.10";

    /**
     * Request body for doLogin. Gson takes JSON keys from the field names, so the server sees
     * exactly "email" and "password", and renaming a field changes what is sent. Inside this class
     * the simple name JsonLoginBean means this private type, which is why doLogin spells out the
     * response bean's full package name.
     */
    private static class JsonLoginBean {
        private String email;
        private String password;

        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * Carries email, image and API_KEY; if serialized by Gson, those exact field names, including
     * the upper-case API_KEY, become the JSON keys.
     */
    private static class JsonImageBean {
        private String email;
        private String image;
        private String API_KEY;

        public String getAPI_KEY() {
            return API_KEY;
        }

        public String getEmail() {
            return email;
        }

        public String getImage() {
            return image;
        }

        public void setAPI_KEY(String API_KEY) {
            this.API_KEY = API_KEY;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }

    /**
     * Request body for toUpdateUserInfo. Gson emits the keys email, Password, NewPassword and
     * API_KEY with this exact casing, since each key is taken from the field name. With Gson's
     * default settings any field left null is omitted from the JSON.
     */
    private static class JsonUpdateUserInfoBean {
        private String email;
        private String Password;
        private String NewPassword;
        private String API_KEY;

        public String getAPI_KEY() {
            return API_KEY;
        }

        public String getEmail() {
            return email;
        }

        public String getNewPassword() {
            return NewPassword;
        }

        public String getPassword() {
            return Password;
        }

        public void setAPI_KEY(String API_KEY) {
            this.API_KEY = API_KEY;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setNewPassword(String newPassword) {
            NewPassword = newPassword;
        }

        public void setPassword(String password) {
            Password = password;
        }
    }

    /**
     * Response type posted by toUpdateUserInfo. Gson fills ResultCode and ErrorMessage from JSON
     * keys of the same case-sensitive names, and a missing ResultCode stays 0. The local failure
     * paths set ResultCode to 1 and leave ErrorMessage null; 1 is also a value a server reply
     * could carry.
     */
    public static class JsonUpdateUserInfo {
        private int ResultCode;
        private String ErrorMessage;

        public String getErrorMessage() {
            return ErrorMessage;
        }

        public int getResultCode() {
            return ResultCode;
        }

        public void setErrorMessage(String errorMessage) {
            ErrorMessage = errorMessage;
        }

        public void setResultCode(int resultCode) {
            ResultCode = resultCode;
        }
    }

    //修改用户信息
    public static void toUpdateUserInfo(final Context context, String email, String password, String newPassword, String API) {
        // The try covers only building the JSON and starting the request; code inside the
        // callbacks runs outside it. A failure here, such as the checked encoding exception
        // StringEntity can throw, still posts a ResultCode 1 object, so a waiting screen gets an
        // event of the expected type.
        try {
            JsonUpdateUserInfoBean Jub = new JsonUpdateUserInfoBean();
            Jub.setEmail(email);
            Jub.setPassword(password);
            Jub.setNewPassword(newPassword);
            Jub.setAPI_KEY(API);
            Gson gson = new Gson();
            String myjson = gson.toJson(Jub);

            // UTF-8 is named explicitly so non-ASCII characters in the email or passwords are
            // encoded as UTF-8 bytes in the body.
            StringEntity se = new StringEntity(myjson, "UTF-8");
            AsyncHttpClient client = new AsyncHttpClient();
            // Sends the JSON as the raw body with content type application/json. The request is
            // registered under MyApplication's instance, not the caller's context, which this
            // method uses only for Toasts.
            client.post(MyApplication.getInstance(), "https://accounts.example/api/Account/ChangePassword", se, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    // Parses the body into JsonUpdateUserInfo and posts it whatever ResultCode it
                    // holds; deciding whether the change succeeded is left to the subscriber.
                    JsonUpdateUserInfo json = new Gson().fromJson(content, new TypeToken<JsonUpdateUserInfo>() {
                    }.getType());
                    EventBus.getDefault().post(json);
                    Log.e("======", "" + content);
                }

                @Override
                public void onFailure(Throwable error, String data) {
                    // Transport failure: posts a fresh object with ResultCode 1 so subscribers get
                    // an event of the same type as on success, then shows a Toast.
                    JsonUpdateUserInfo json = new JsonUpdateUserInfo();
                    json.setResultCode(1);
                    EventBus.getDefault().post(json);
                    Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            JsonUpdateUserInfo json = new JsonUpdateUserInfo();
            json.setResultCode(1);
            EventBus.getDefault().post(json);
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Uploads a device photo as multipart form data to the device update endpoint, which
     * updateDeviceName also uses with a ZoneName field instead. The MAC, photo and key are added
     * only when bitmap is non-null; with a null bitmap the post is still sent, with no parameters.
     * Failures only show a Toast, so a subscriber waiting for FixUploadDeviceImage receives no
     * event in that case.
     */
    public static void updateDeviceImage(final Context context, String macId, Bitmap bitmap, String aPI_KEY) {
        String url = "https://service.example/api/Device/Update";
        try {
            RequestParams params = new RequestParams();
            if (bitmap != null) {
                params.put("DeviceMAC", macId);
                // The photo is PNG-encoded in memory by Bitmap2InputStream, and ".png" fills
                // RequestParams' file-name argument for this part.
                params.put("ZonePhoto", Bitmap2InputStream(bitmap, 100), ".png");
                params.put("API_KEY", aPI_KEY);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable e, String data) {
                    Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    // The server reply is parsed into FixUploadDeviceImage and posted unchanged,
                    // whatever result it reports.
                    FixUploadDeviceImage json = new Gson().fromJson(content, new TypeToken<FixUploadDeviceImage>() {
                    }.getType());
                    EventBus.getDefault().post(json);
                    Log.e("===上传设备图片", "" + content);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts DeviceMAC and API_KEY as form fields to the device delete endpoint; a null macId
     * leaves the params empty but the request is still sent. Only a successful reply produces an
     * event (DeleteDevice); a transport failure or an exception while starting the request only
     * shows a Toast.
     */
    public static void deletDevice(final Context context, String macId, String aPI_KEY) {
        String url = "https://service.example/api/Device/Delete";
        try {
            RequestParams params = new RequestParams();
            if (macId != null) {
                params.put("DeviceMAC", macId);
                params.put("API_KEY", aPI_KEY);

            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable e, String data) {
                    Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    DeleteDevice json = new Gson().fromJson(content, new TypeToken<DeleteDevice>() {
                    }.getType());
                    EventBus.getDefault().post(json);
                    Log.e("删除设备", "" + content);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renames a device through the same update endpoint as updateDeviceImage, sending DeviceMAC,
     * ZoneName and API_KEY as form fields when macId is non-null. Unlike the image upload, both
     * failure paths post a FixUpdateDeviceName with ResultCode 1, so a subscriber also hears about
     * failures.
     */
    public static void updateDeviceName(final Context context, String macId, String deviceName, String aPI_KEY) {
        String url = "https://service.example/api/Device/Update";
        try {
            RequestParams params = new RequestParams();
            if (macId != null) {
                params.put("DeviceMAC", macId);
                params.put("ZoneName", deviceName);
                params.put("API_KEY", aPI_KEY);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable e, String data) {
                    FixUpdateDeviceName json = new FixUpdateDeviceName();
                    json.setResultCode(1);
                    EventBus.getDefault().post(json);
                    Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    FixUpdateDeviceName json = new Gson().fromJson(content, new TypeToken<FixUpdateDeviceName>() {
                    }.getType());
                    EventBus.getDefault().post(json);
                    Log.e("===修改设备昵称", "" + content);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FixUpdateDeviceName json = new FixUpdateDeviceName();
            json.setResultCode(1);
            EventBus.getDefault().post(json);
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取用户的活动数
     */

    public static void getUserEventCount(final Context context, String uid) {
        // Reads the user's event count with a GET on the ip base and posts the parsed
        // JsonEventCount. This type flags failure through Reason rather than ResultCode, so both
        // failure paths set Reason to 1.
        try {
            // Example: uid 42 builds ip + "/getdonumber?userid=42"; the uid is concatenated
            // exactly as passed.
            String url = ip + "/getdonumber?userid=" + uid;
            AsyncHttpClient httpClient = new AsyncHttpClient();

            httpClient.get(MyApplication.getInstance(), url, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    // The base handler runs first, then the failure object is posted and the Toast
                    // shown.
                    super.onFailure(error, content);
                    JsonEventCount json = new JsonEventCount();
                    json.setReason(1);
                    EventBus.getDefault().post(json);
                    Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String content) {
                    // Overrides the one-argument onSuccess, whereas the POST methods here override
                    // onSuccess(int, String); a change to the handler's dispatch has to keep both
                    // forms in mind.
                    super.onSuccess(content);
                    JsonEventCount json = new Gson().fromJson(content, new TypeToken<JsonEventCount>() {
                    }.getType());
                    EventBus.getDefault().post(json);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            JsonEventCount json = new JsonEventCount();
            json.setReason(1);
            EventBus.getDefault().post(json);
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    public static void getUserDetailEventCount(final Context context, String uid) {

        // Sends the same GET as getUserEventCount, but parses and posts the reply as
        // JsonDetailEventCount, so it reaches subscribers registered for that type; two screens
        // can each use one of these calls and receive their own event type.
        try {
            String url = ip + "/getdonumber?userid=" + uid;
            AsyncHttpClient httpClient = new AsyncHttpClient();

            httpClient.get(MyApplication.getInstance(), url, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    JsonDetailEventCount json = new JsonDetailEventCount();
                    json.setReason(1);
                    EventBus.getDefault().post(json);
                    Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    JsonDetailEventCount json = new Gson().fromJson(content, new TypeToken<JsonDetailEventCount>() {
                    }.getType());
                    EventBus.getDefault().post(json);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            JsonDetailEventCount json = new JsonDetailEventCount();
            json.setReason(1);
            EventBus.getDefault().post(json);
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 个人中心
     *
     * @param id      用户id
     */
    public static void getUserPost(final Context context, String id, int page, int number) {
        // Pages through the user's posts. Example: id 42, page 2, number 10 builds ip +
        // "/getuserpost?userid=42&page=2&number=10".
        String url = ip + "/getuserpost?userid=" + id + "&page=" + page + "&number=" + number;

        try {
            AsyncHttpClient httpClient = new AsyncHttpClient();

            httpClient.get(MyApplication.getInstance(), url, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    JsonGetUserPostById json = new JsonGetUserPostById();
                    json.setReason(1);
                    EventBus.getDefault().post(json);
                    Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    Log.e("Count", content);
                    // The body is also logged above, then parsed into JsonGetUserPostById and
                    // posted; on failure subscribers get a fresh instance with Reason 1 instead.
                    JsonGetUserPostById json = new Gson().fromJson(content, new TypeToken<JsonGetUserPostById>() {
                    }.getType());
                    EventBus.getDefault().post(json);


                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            JsonGetUserPostById json = new JsonGetUserPostById();
            json.setReason(1);
            EventBus.getDefault().post(json);
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the new address as the email form field plus API_KEY to the account update endpoint
     * that changeNickName and reg also use, each sending different fields. Only a successful reply
     * posts JsonChangeEmail; failures show a Toast and post no event.
     */
    public static void changeEmail(final Context context, String Email, String aPI_KEY) {
        String url = "https://accounts.example/api/Account/Update";
        try {
            RequestParams params = new RequestParams();
            if (Email != null) {
                params.put("email", Email);
                params.put("API_KEY", aPI_KEY);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable e, String data) {
                    Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("修改Email", content);
                    JsonChangeEmail json = new Gson().fromJson(content, new TypeToken<JsonChangeEmail>() {
                    }.getType());
                    EventBus.getDefault().post(json);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets the password with a verification code. The phone argument is sent as the email form
     * field, alongside Password and VerificationCode, and all three are added only when phone is
     * non-null. Both failure paths post a JsonFindMyPassword with ResultCode 1.
     */
    public static void findMyPassword(final Context context, String phone, String passWord, String veryCode) {
        String url = "https://service.example/api/Account/ResetPassword";
        try {
            RequestParams params = new RequestParams();
            if (phone != null) {
                params.put("email", phone);
                params.put("Password", passWord);
                params.put("VerificationCode", veryCode);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable e, String data) {
                    JsonFindMyPassword json = new JsonFindMyPassword();
                    json.setResultCode(1);
                    EventBus.getDefault().post(json);
                    Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("======验证码", "" + content);
                    JsonFindMyPassword json = new Gson().fromJson(content, new TypeToken<JsonFindMyPassword>() {
                    }.getType());
                    EventBus.getDefault().post(json);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            JsonFindMyPassword json = new JsonFindMyPassword();
            json.setResultCode(1);
            EventBus.getDefault().post(json);
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same endpoint as changeEmail but sends a nickname field; unlike changeEmail, both failure
     * paths post a JosnChangeNickName with ResultCode 1 as well as showing a Toast.
     */
    public static void changeNickName(final Context context, String NickName, String aPI_KEY) {
        String url = "https://accounts.example/api/Account/Update";
        try {
            RequestParams params = new RequestParams();
            if (NickName != null) {
                params.put("nickname", NickName);
                params.put("API_KEY", aPI_KEY);
            }
            AsyncHttpClient client = new AsyncHttpClient();

            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable e, String data) {
                    JosnChangeNickName json = new JosnChangeNickName();
                    json.setResultCode(1);
                    EventBus.getDefault().post(json);
                    Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("修改昵称", content);
                    JosnChangeNickName json = new Gson().fromJson(content, new TypeToken<JosnChangeNickName>() {
                    }.getType());
                    EventBus.getDefault().post(json);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            JosnChangeNickName json = new JosnChangeNickName();
            json.setResultCode(1);
            EventBus.getDefault().post(json);
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests a verification code for Email and reports through plain Integer events instead of a
     * bean: 0 when ResultCode is 0, 1 when it is 1, and 2 for any other code, an unparsable body
     * or a transport failure. getResetPasswordCode posts the same Integer values, so a screen
     * subscribed to Integer cannot tell from the event alone which call answered.
     */
    public static void getVerificationCode(final Context context, String Email) {
        String url = "https://service.example/api/Account/GetVerificationCode";
        try {
            RequestParams params = new RequestParams();
            if (Email != null) {
                params.put("email", Email);
            }
            AsyncHttpClient client = new AsyncHttpClient();

            client.post(url, params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(Throwable e, String data) {
                            // A transport failure maps to 2, the same value as a server-side
                            // error, so only the Toast text tells the two apart.
                            EventBus.getDefault().post(2);
                            Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(int statusCode, String content) {
                            Log.e("======验证码", "" + content);
                            try {
                                JSONObject json = new JSONObject(content);
                                // ResultCode is compared through toString, so both a JSON number 0
                                // and a string "0" match. A missing ResultCode makes get throw
                                // JSONException, which the catch below turns into event 2.
                                if (json.get("ResultCode").toString().equals("0")) {
                                    EventBus.getDefault().post(0);
                                    // Messages for codes 0 and 1 come from string resources and
                                    // follow the device locale; the other branch shows the
                                    // server's ErrorMessage text as received.
                                    Toast.makeText(context, context.getString(R.string.Verification_code_has_been_sent), Toast.LENGTH_SHORT).show();
                                } else if (json.get("ResultCode").toString().equals("1")) {
                                    EventBus.getDefault().post(1);
                                    Toast.makeText(context, context.getString(R.string.email_has_been_registered), Toast.LENGTH_SHORT).show();
                                } else {
                                    EventBus.getDefault().post(2);
                                    // If ErrorMessage is absent, get throws after 2 has already
                                    // been posted, and the catch posts 2 again, so subscribers can
                                    // receive two events for one reply.
                                    Toast.makeText(context, json.get("ErrorMessage").toString(), Toast.LENGTH_SHORT).show();


                                }
                            } catch (Exception e2) {
                                EventBus.getDefault().post(2);
                                Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();

                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the same request as getVerificationCode but only logs the reply. No event is posted on
     * success or failure, so the caller sees nothing beyond the Toast shown on failure.
     */
    public static void getChangeEmialCode(final Context context, String Email) {
        String url = "https://service.example/api/Account/GetVerificationCode";
        try {
            RequestParams params = new RequestParams();
            if (Email != null) {
                params.put("email", Email);
            }
            AsyncHttpClient client = new AsyncHttpClient();

            client.post(url, params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(Throwable e, String data) {
                            Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(int statusCode, String content) {
                            Log.e("======验证码", "" + content);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the same reset-code request as getResetPasswordCode but only logs the reply and shows
     * a Toast on failure; getResetPasswordCode is the variant that posts 0, 1 or 2.
     */
    public static void findPassword(final Context context, String Email) {
        String url = "https://accounts.example/api/Account/GetResetPasswordCode";
        try {
            RequestParams params = new RequestParams();
            if (Email != null) {
                params.put("email", Email);
            }
            AsyncHttpClient client = new AsyncHttpClient();

            client.post(url, params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(Throwable e, String data) {
                            Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(int statusCode, String content) {
                            Log.e("======验证码", "" + content);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests a reset code and maps the reply to Integer events exactly as getVerificationCode
     * does: 0 for ResultCode 0, 1 for 1, and 2 otherwise or on failure. Code 1 shows the
     * email_has_been_registered string here as well.
     */
    public static void getResetPasswordCode(final Context context, String Email) {
        String url = "https://accounts.example/api/Account/GetResetPasswordCode";
        try {
            RequestParams params = new RequestParams();
            if (Email != null) {
                params.put("email", Email);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(Throwable e, String data) {
                            EventBus.getDefault().post(2);
                            Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(int statusCode, String content) {
                            Log.e("======验证码", "" + content);
                            try {
                                JSONObject json = new JSONObject(content);
                                if (json.get("ResultCode").toString().equals("0")) {
                                    EventBus.getDefault().post(0);
                                    Toast.makeText(context, context.getString(R.string.Verification_code_has_been_sent), Toast.LENGTH_SHORT).show();
                                } else if (json.get("ResultCode").toString().equals("1")) {
                                    EventBus.getDefault().post(1);
                                    Toast.makeText(context, context.getString(R.string.email_has_been_registered), Toast.LENGTH_SHORT).show();
                                } else {
                                    EventBus.getDefault().post(2);
                                    Toast.makeText(context, json.get("ErrorMessage").toString(), Toast.LENGTH_SHORT).show();

                                }
                            } catch (Exception e2) {
                                EventBus.getDefault().post(2);
                                Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();


                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 上传头像
     */
    public static void reg(final Context context, String name, Bitmap bm, String apikey) {
        // Uploads an avatar to the account update endpoint as multipart data: the PNG stream under
        // image, plus email and API_KEY, all added only when bm is non-null. Success posts the
        // parsed UpLoadPhoto; both failure paths post an UpLoadPhoto with ResultCode 1.
        String url = "https://accounts.example/api/Account/Update";

        try {
            RequestParams params = new RequestParams();
            if (bm != null) {

                params.put("image", Bitmap2InputStream(bm, 100), ".png");
                params.put("email", name);
                params.put("API_KEY", apikey);
            }
            AsyncHttpClient client = new AsyncHttpClient();


            client.post(url, params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(Throwable e, String data) {
                            UpLoadPhoto json = new UpLoadPhoto();
                            json.setResultCode(1);
                            EventBus.getDefault().post(json);
                            Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(int statusCode, String content) {
                            Log.e("上传头像", content);
                            UpLoadPhoto json = new Gson().fromJson(content, new TypeToken<UpLoadPhoto>() {
                            }.getType());
                            EventBus.getDefault().post(json);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            UpLoadPhoto json = new UpLoadPhoto();
            json.setResultCode(1);
            EventBus.getDefault().post(json);
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 注册
     */
    public static void doRegister(final Context context, String phone, String password, String code) {
        // Registers with a JSON body built by Gson from JsonRegisterBean; the phone argument goes
        // into its email field. Both failure paths post a RegisterSuccess with ResultCode 999
        // rather than the 1 used elsewhere in this class, so a subscriber can separate local
        // failures from server codes as long as the server never replies with 999.
        try {
            JsonRegisterBean Jrb = new JsonRegisterBean();
            Jrb.setEmail(phone);
            Jrb.setPassword(password);
            Jrb.setVerificationCode(code);
            Gson gson = new Gson();
            String myjson = gson.toJson(Jrb);

            StringEntity se = new StringEntity(myjson, "UTF-8");
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(MyApplication.getInstance(), "https://accounts.example/api/Account/Register", se, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(Throwable error, String content) {
                    RegisterSuccess json = new RegisterSuccess();
                    json.setResultCode(999);
                    EventBus.getDefault().post(json);
                    Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, String content) {

                    // Only the log line is unescaped here; the bean is parsed from the raw
                    // content, whereas doLogin parses the cleaned text.
                    Log.e("注册：", content.replace("\\\\","///").replace("\\","").replace("///","/"));
                    RegisterSuccess json = new Gson().fromJson(content, new TypeToken<RegisterSuccess>() {
                    }.getType());
                    EventBus.getDefault().post(json);


                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            RegisterSuccess json = new RegisterSuccess();
            json.setResultCode(999);
            EventBus.getDefault().post(json);
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Encodes the whole bitmap as PNG into a byte array and wraps the bytes in a stream for
     * RequestParams. PNG is lossless, so Android ignores quality for this format and the callers'
     * 100 has no effect on size. Both callers reach it only inside their bitmap non-null checks.
     */
    public static InputStream Bitmap2InputStream(Bitmap bitmap, int quality) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * 登录
     */
    public static void doLogin(final Context context, String phone, String password) {
        // Logs in with a JSON body holding email and password, built from the private
        // JsonLoginBean. Both failure paths post the package's JsonLoginBean response with
        // ResultCode 999.
        try {
            JsonLoginBean Jlb = new JsonLoginBean();
            Jlb.setEmail(phone);
            Jlb.setPassword(password);
            Gson gson = new Gson();
            String myjson = gson.toJson(Jlb);

            StringEntity se = new StringEntity(myjson, "UTF-8");
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(MyApplication.getInstance(), "https://accounts.example/api/Account/Login", se, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(Throwable error, String content) {
                    // Written with its full package name because the simple name JsonLoginBean
                    // inside this class refers to the private request bean.
                    com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonLoginBean json = new com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonLoginBean();
                    json.setResultCode(999);
                    EventBus.getDefault().post(json);
                    Toast.makeText(context, "Connection Timeout", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, String content) {

                    Log.e("登录", content.replace("\\\\","///").replace("\\","").replace("///","/"));
                    // Unescapes the reply before parsing: each double backslash becomes ///, the
                    // remaining single backslashes are dropped, then /// becomes /. Example:
                    // a\\b\"c turns into a/b"c. The order matters, because dropping single
                    // backslashes first would erase double ones entirely; any /// already in the
                    // reply also collapses to /.
                    content=content.replace("\\\\","///").replace("\\","").replace("///","/");
                    com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonLoginBean json = new Gson().fromJson(content, new TypeToken<com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonLoginBean>() {
                    }.getType());
                    EventBus.getDefault().post(json);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonLoginBean json = new com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonLoginBean();
            json.setResultCode(999);
            EventBus.getDefault().post(json);
            Toast.makeText(context, "Network anomalies", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads an image from a content Uri in two passes. The first pass decodes only the bounds to
     * learn the size; the second decodes with a subsampling factor so the result is roughly within
     * 480 by 800, and compressImage then shrinks it further. The Uri is opened twice because the
     * first stream is consumed and closed by the bounds pass.
     */
    public static Bitmap getBitmapFormUri(Activity ac, Uri uri) throws IOException {
        InputStream input = null;
        Bitmap originalBitmap = null;
        // 第一次获取 Bitmap，其内容为空，只为获取 Bitmap 的 Options
        input = ac.getContentResolver().openInputStream(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream allocates no pixels and returns null; only
        // outWidth and outHeight are filled in.
        options.inJustDecodeBounds = true;
        options.inDither = true;// optional
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
        BitmapFactory.decodeStream(input, null, options);
        input.close();

        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;
        // BitmapFactory leaves -1 in the bounds when the stream cannot be decoded as an image, and
        // this method then returns null without a second read.
        if (originalWidth == -1 || originalHeight == -1)
            return null;

        // Only the larger side is checked, against the limit for its orientation: width against
        // 480 for landscape, height against 800 for portrait.
        float maxHeight = 800f; // 目标最大高度
        float maxWidth = 480f; // 目标最大宽度

        // Example: 1920x1080 landscape gives (int)(1920/480) = 4, decoded at about 480x270;
        // 1080x1920 portrait gives (int)(1920/800) = 2, about 540x960; 500x300 gives (int)1.04 =
        // 1. A square image matches neither branch because the comparisons are strict, so it keeps
        // 1 and decodes at full size.
        int sampleSize = 1;// 缩放比

        // 根据 Options 计算缩放比例
        if (originalWidth > originalHeight && originalWidth > maxWidth) {
            sampleSize = (int) (originalWidth / maxWidth);
        } else if (originalWidth < originalHeight && originalHeight > maxHeight) {
            sampleSize = (int) (originalHeight / maxHeight);
        }
        // Keeps the factor at least 1, which the decoder treats as no subsampling.
        if (sampleSize <= 0) {
            sampleSize = 1;
        }
        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        // The decoder applies inSampleSize as a power of two, rounding a value such as 3 down to
        // 2, so the decoded size can be larger than the ratio alone suggests.
        sampleOptions.inSampleSize = sampleSize;
        sampleOptions.inDither = true;
        sampleOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // 重新获取 Bitmap
        input = ac.getContentResolver().openInputStream(uri);
        originalBitmap = BitmapFactory.decodeStream(input, null, sampleOptions);
        input.close();
        // 再进行质量压缩
        return compressImage(originalBitmap);
    }

    /**
     * Re-encodes the bitmap as JPEG at falling quality until the data fits the size limit, then
     * decodes those bytes into a new bitmap, so the result carries JPEG artifacts and has no alpha
     * channel; the input bitmap is left unchanged.
     */
    public static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        // The limit uses integer division: up to 103423 bytes gives 100 and stops the loop, while
        // 103424 gives 101 and continues. The first pass repeats quality 100, then 90, 80 and so
        // on down to 0; after the 0 attempt options becomes -10 and the loop ends even if the data
        // is still larger.
        while (baos.toByteArray().length / 1024 > 100 && options >= 0) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();// 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
    }


}
