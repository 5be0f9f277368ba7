/*
 * Lets the user enter a garden's name and location, choose indoor or outdoor and public or
 * private, pick a square picture, and then creates the garden on the server. The confirm icon
 * starts a chain of MyMasterHttp requests: createGarden first, then uploadImage and updateGarden
 * with the returned image URL, but only when a picture was chosen. Each step is started from the
 * single callback registered in initViews, which tells the answers apart by the bundle's "type".
 * The gardenId field links the steps, and once it is set, a later confirm resumes at the upload
 * instead of creating another garden. The picture comes back from the picture selector through
 * onActivityResult under request code 188, which stores the decoded bitmap in sceneBitmap.
 */
package com.CloudGarden.CloudGardenPlus.ui.SceneActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.config.AppConfig;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.ui.SceneActivity.bean.SceneBean;
import com.CloudGarden.CloudGardenPlus.utils.UiHelper;
import com.CloudGarden.CloudGardenPlus.view.CircleImageView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import switchbutton.SwitchButton;

public class CreateSceneActivity extends BaseActivity {
    public static SceneBean.DataBean currentScene = null;

    private MyAcitonBar titleBar;
    private LinearLayout addDeviceLayout;
    private CircleImageView sceneImage;

    private RecyclerView deviceList;
    private Button deleteButton;

    private EditText nameEdit;
    private EditText locationEdit;
    private SwitchButton sceneTypeSwitch;
    private SwitchButton publicSwitch;
    private TextView choseImageText;

    private MyMasterHttp masterHttp;
    private Dialog loadingDialog;

    private Context context;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageLoaderOptions = AppConfig.getImageOptions();
    private FrameLayout circleLayout;

    /**
     * Empty until CreateGarden succeeds. The confirm handler tests it to choose between creating a
     * garden and uploading again for the one already made, and the uploadImage step passes it to
     * updateGarden.
     */
    private String gardenId = "";
    /**
     * Sent to createGarden as the scene type. It stays "indoor" until the type switch reports a
     * change, whatever state that switch starts in, because the listener only runs on a change.
     */
    private String sceneType = "indoor";
    private LinearLayout takePicLayout;
    private LinearLayout choosePicLayout;
    /**
     * Passed back to the picture selector so the previous choice shows as selected;
     * onActivityResult replaces it with the selector's result.
     */
    private List<LocalMedia> selectedMedia = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edir_scene_activity);
        context = this;

        // Runs after setContentView because initViews looks up every view by id in that layout.
        initViews();
    }

    private void initViews() {
        circleLayout = (FrameLayout) findViewById(R.id.fl_Circle);
        loadingDialog = UiHelper.createLoadingDialog(context, getString(R.string.creating));

        titleBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
        titleBar.setTitle(getString(R.string.edit_garden));
        titleBar.setIv1Visibility(true);
        titleBar.setIv1Resurce(R.mipmap.iv_yes_white);
        // Handles the title bar's confirm icon. Whitespace-only names are rejected, but the name
        // is sent untrimmed, so "  Rose " reaches the server with its spaces.
        titleBar.setIv1ClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!nameEdit.getText().toString().trim().equals("")) {
                    loadingDialog.show();
                    if (!gardenId.equals("")) {
                        // The garden was made and only its update failed: upload the picture and
                        // update that garden again instead of making a second one.
                        masterHttp.uploadImage(sceneBitmap);
                    } else {
                        // Starts the chain; the answer arrives in the callback below as type
                        // "CreateGarden", and the loading dialog stays up until the chain ends.
                        masterHttp.createGarden(Aes.APIKEY,
                                nameEdit.getText().toString(),
                                locationEdit.getText().toString(), sceneType, publicSwitch.isChecked());
                    }
                } else {
                    UiHelper.showMessage(context, getString(R.string.Please_enter_the_name));
                }
            }
        });

        // The shared layout also holds an add-device row, a device list and a delete button; they
        // are hidden here, where only a new garden is filled in.
        addDeviceLayout = (LinearLayout) findViewById(R.id.lin_addDevice);
        addDeviceLayout.setVisibility(View.GONE);
        deviceList = (RecyclerView) findViewById(R.id.list);
        deviceList.setVisibility(View.GONE);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setVisibility(View.GONE);

        nameEdit = (EditText) findViewById(R.id.name);
        locationEdit = (EditText) findViewById(R.id.Location);
        publicSwitch = (SwitchButton) findViewById(R.id.btn_switch1);
        sceneTypeSwitch = (SwitchButton) findViewById(R.id.btn_switch);
        sceneTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sceneType = "indoor";
                } else {
                    sceneType = "outdoor";
                }
            }
        });

        sceneImage = (CircleImageView) findViewById(R.id.iv_sceneImage);
        // Tapping either the picture or the text beside it opens the same chooser.
        sceneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImageChooser();
            }
        });
        choseImageText = (TextView) findViewById(R.id.chose_img);
        choseImageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImageChooser();
            }
        });

        loadingDialog = UiHelper.createLoadingDialog(this, getString(R.string.creating));

        // One MyMasterHttp instance sends every request of the chain, so this one listener
        // receives all answers; each branch below checks the type on its own.
        masterHttp = new MyMasterHttp(this);
        masterHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle bundle) {
                String result = bundle.getString("message");
                String type = bundle.getString("type");
                if (type.equals("CreateGarden")) {
                    if (result.equals("Success")) {
                        String data = bundle.getString("data");
                        // The response text holds a "Data" member; getString returns it as JSON
                        // text, which is parsed a second time to read GardenId.
                        JSONObject garden = JSON.parseObject(JSON.parseObject(data).getString("Data"));
                        gardenId = garden.getString("GardenId");

                        // Upload the chosen picture first, if any; the garden is updated afterwards
                        if (sceneBitmap != null) {
                            masterHttp.uploadImage(sceneBitmap);
                        } else {
                            // Without a picture, the garden is complete once created, so the
                            // dialog closes and the screen ends.
                            loadingDialog.cancel();
                            finish();
                        }
                    } else {
                        // Creation failed and gardenId stays empty, so the next confirm calls
                        // createGarden again.
                        loadingDialog.cancel();
                        UiHelper.showMessage(context, result);
                    }
                }

                if (type.equals("uploadImage")) {
                    if (result.equals("Success")) {
                        String imagePath = masterHttp.newIP.replace(":8081", "") + bundle.getString("data");
                        masterHttp.updateGarden(Aes.APIKEY, gardenId, nameEdit.getText().toString(), imagePath);
                    } else {
                        // After an upload failure the garden exists on the server without a
                        // picture; the screen is finished and the message is shown after finish is
                        // called.
                        loadingDialog.cancel();
                        finish();
                        UiHelper.showMessage(context, result);
                    }
                }

                // UpdateGarden ends the chain. On failure the screen stays open and shows the
                // message; confirming again retries the upload and update of the same garden.
                if (type.equals("UpdateGarden")) {
                    loadingDialog.cancel();
                    if (result.equals("Success")) {
                        finish();
                    } else {
                        UiHelper.showMessage(context, result);
                    }
                }
            }
        });
    }

    /**
     * Builds a new dialog on each call. Its two rows dismiss it before starting the camera or the
     * gallery, and both of those return through onActivityResult with code 188.
     */
    private void showImageChooser() {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.chose_a_new_image))
                .customView(R.layout.user_head_dialog, true).build();


        takePicLayout = (LinearLayout) dialog.getCustomView().findViewById(R.id.take_pic);
        choosePicLayout = (LinearLayout) dialog.getCustomView().findViewById(R.id.choose_pic);

        takePicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openCamera();
            }
        });
        choosePicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openGallery();
            }
        });
        dialog.show();
    }

    /**
     * Opens the gallery for exactly one image, cropped to a 1:1 ratio and compressed; the result
     * comes back to onActivityResult under request code 188, which must match the case there.
     */
    private void openGallery() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(1)
                .minSelectNum(1)
                .imageSpanCount(4)
                .selectionMode(1)
                .previewImage(true)
                .compressGrade(1)
                .isCamera(true)
                .isZoomAnim(true)
                .sizeMultiplier(0.5f)// glide 加载图片大小 0~1之间
                .setOutputCameraPath("/CustomPath")// 自定义拍照保存路径
                .enableCrop(true)// 是否裁剪
                .compress(true)// 是否压缩
                .compressMode(2)
                .glideOverride(160, 160)// glide 加载宽高
                .withAspectRatio(1, 1)// 裁剪比例
                .hideBottomControls(false)// 是否显示uCrop工具栏
                .freeStyleCropEnabled(false)// 裁剪框是否可拖拽
                .circleDimmedLayer(false)// 是否圆形裁剪
                .showCropFrame(true)// 是否显示裁剪矩形边框
                .showCropGrid(true)// 是否显示裁剪矩形网格
                .openClickSound(true)// 是否开启点击声音
                .selectionMedia(selectedMedia)// 是否传入已选图片
                .previewEggs(true)// 预览图片时 是否增强左右滑动图片体验
                .cropCompressQuality(90)// 裁剪压缩质量
                .compressMaxKB(200)//压缩最大值kb
                .compressWH(200, 200)// 压缩宽高比
                .cropWH(200, 200)// 裁剪宽高比
                .rotateEnabled(true) // 裁剪是否可旋转图片
                .scaleEnabled(true)// 裁剪是否可放大缩小图片
                .forResult(188);//结果回调onActivityResult code
    }

    /**
     * Uses the same options as openGallery but starts the camera; results from both are handled by
     * the same case 188 in onActivityResult.
     */
    private void openCamera() {
        PictureSelector.create(this)
                .openCamera(PictureMimeType.ofImage())
                .maxSelectNum(1)
                .minSelectNum(1)
                .imageSpanCount(4)
                .selectionMode(1)
                .previewImage(true)
                .compressGrade(1)
                .isCamera(true)
                .isZoomAnim(true)
                .sizeMultiplier(0.5f)// glide 加载图片大小 0~1之间
                .setOutputCameraPath("/CustomPath")// 自定义拍照保存路径
                .enableCrop(true)// 是否裁剪
                .compress(true)// 是否压缩
                .compressMode(2)
                .glideOverride(160, 160)// glide 加载宽高
                .withAspectRatio(1, 1)// 裁剪比例
                .hideBottomControls(false)// 是否显示uCrop工具栏
                .freeStyleCropEnabled(false)// 裁剪框是否可拖拽
                .circleDimmedLayer(false)// 是否圆形裁剪
                .showCropFrame(true)// 是否显示裁剪矩形边框
                .showCropGrid(true)// 是否显示裁剪矩形网格
                .openClickSound(true)// 是否开启点击声音
                .selectionMedia(selectedMedia)// 是否传入已选图片
                .previewEggs(true)// 预览图片时 是否增强左右滑动图片体验
                .cropCompressQuality(90)// 裁剪压缩质量
                .compressMaxKB(200)//压缩最大值kb
                .compressWH(200, 200)// 压缩宽高比
                .cropWH(200, 200)// 裁剪宽高比
                .rotateEnabled(true) // 裁剪是否可旋转图片
                .scaleEnabled(true)// 裁剪是否可放大缩小图片
                .forResult(188);//结果回调onActivityResult code
    }

    /**
     * Null until a compressed picture is decoded in onActivityResult. The create callback uploads
     * it only when it is non-null, and the retry path in the confirm handler uploads it as it
     * stands.
     */
    Bitmap sceneBitmap = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves sceneBitmap and the preview unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 188:
                    // Only the first item is read; the selector is set to a minimum and maximum of
                    // one, so the list holds a single picture.
                    selectedMedia = PictureSelector.obtainMultipleResult(data);
                    if (selectedMedia.get(0).isCut() && !selectedMedia.get(0).isCompressed()) {

                        // 裁剪过
                        String path = selectedMedia.get(0).getCutPath();
                    } else if (!selectedMedia.get(0).isCompressed()) {

                        // 原图地址
                        String path = selectedMedia.get(0).getPath();
                    } else {

                        // 压缩过,或者裁剪同时压缩过,以最终压缩过图片为准
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes the compressed file with default options. This is the only
                        // branch that sets sceneBitmap and the preview, so a result that is not
                        // compressed leaves the earlier bitmap in place.
                        sceneBitmap = BitmapFactory.decodeFile(selectedMedia.get(0).getCompressPath(), options);

                        sceneImage.setImageBitmap(sceneBitmap);

                    }

                    break;
            }
        }
    }
}
