/*
 * Lets the user choose a zone picture by camera or gallery, crop it in a full-screen popup, and
 * save the crop for the device whose serial number arrives in the "sn" extra. The path field links
 * the steps: takePhoto or handlePickedImage sets it, onActivityResult opens the cropper, and
 * loadImageIntoCropper decodes that path into the ClipImageLayout. saveCroppedImage writes the
 * crop to a file and records its path in the "lsimage" preferences under the serial number, which
 * add_2 and loadSavedImage read back on resume. onCreate clears that entry first, so only a crop
 * confirmed during this visit is recorded.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc6400.add;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.CloudGarden.CloudGardenPlus.CustomerView.BaseActivity;
import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.domain.severs;
import com.CloudGarden.CloudGardenPlus.utils.BitmapLoader;
import com.CloudGarden.CloudGardenPlus.utils.UiHelper;
import com.CloudGarden.CloudGardenPlus.utils.UriPathResolver;
import com.CloudGarden.CloudGardenPlus.view.ClipImageLayout;
import com.CloudGarden.CloudGardenPlus.widget.ConfirmCallbacks;
import com.CloudGarden.CloudGardenPlus.widget.TitleView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChangeDeviceImageActivity extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * a camera result from a gallery result.
     */
    private int REQ_CODE_CAPTURE = 1;
    private int REQ_CODE_PICK = 2;

    private ImageView changeImage;
    private Context context;
    /**
     * Loading dialog shown while the crop is saved; dismissCallback closes it when the success
     * dialog is confirmed.
     */
    private Dialog myloadingDialog = null;

    /**
     * pickPopup is built once and reused, while cropPopup is rebuilt on every showCropWindow call,
     * so clipLayout always belongs to the crop window now on screen.
     */
    private PopupWindow pickPopup, cropPopup;
    private TitleView titleView;
    private RelativeLayout imageLayout;
    /**
     * Absolute path of the image to crop; restored from the saved state in onCreate so a camera
     * round trip survives the activity being recreated.
     */
    private String path;
    private LinearLayout pickButtonLayout;
    private ClipImageLayout clipLayout;
    private String username = "";
    /**
     * Key for the "lsimage" and "image" preference entries and part of the saved file name; read
     * from the "sn" extra and may be null if that extra is absent.
     */
    private String serialNumber = "";
    private String accessToken = "";
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private String imageName = "";

    /**
     * The format "yyyyMMdd_HHmmss_SSS" is used as the camera file name: no space or colon, which
     * shared storage refuses, and down to the millisecond, so each shot gets a file of its own.
     * If formatting throws, an empty string is returned.
     */
    public static String currentTimestamp() {
        String timestamp = "";
        try {
            timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS")
                    .format(new Date());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return timestamp;
    }

    private Boolean saveDone = false;
    /**
     * Confirm action of the success dialog: closes the loading dialog and finishes, so the calling
     * screen resumes and reads the new "lsimage" entry.
     */
    private ConfirmCallbacks.ActionListener dismissCallback = new ConfirmCallbacks.ActionListener() {
        @Override
        public void onConfirm() {
            if (myloadingDialog != null)
                myloadingDialog.dismiss();
            if (saveDone) {
            }
            finish();
        }
    };

    private View.OnClickListener pickMenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Shared by all four views of the pick menu; each handled branch closes the menu
            // before doing anything else.
            switch (v.getId()) {

                case R.id.btn_take_photo:
                    dismissPickMenu();
                    // The camera may only be started once the user has granted it.
                    RxPermissions.getInstance(ChangeDeviceImageActivity.this).request(new String[]{"android.permission.CAMERA"}).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) {
                            if (granted) {
                                takePhoto();
                            }
                        }
                    });
                    break;
                case R.id.btn_pick_photo:
                    dismissPickMenu();
                    pickFromGallery();
                    break;
                case R.id.btn_cancel:
                    dismissPickMenu();
                    break;
                // Tapping the pic_bank view only closes the menu.
                case R.id.pic_bank:
                    dismissPickMenu();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must run after createCropWindow, because clipLayout comes from the crop popup; an empty path
     * or a failed decode leaves the cropper without an image.
     */
    private void loadImageIntoCropper() {
        if (!TextUtils.isEmpty(path)) {
            new BitmapLoader(ChangeDeviceImageActivity.this);
            Bitmap bitmap = BitmapLoader.loadBitmap(path);
            if (bitmap != null)
                clipLayout.setmZoomIamgeViewDrawable(UiHelper.bitmapToDrawable(bitmap));
        }
    }

    /**
     * Creates the menu on first use only; pickButtonLayout is assigned inside createPickMenu, so
     * the animation target exists once the menu does.
     */
    private void showPickMenu() {
        if (pickPopup == null) {
            createPickMenu();
        }
        hideKeyboard();
        pickPopup.showAtLocation(imageLayout.getRootView(), Gravity.BOTTOM, 0, 0);

        Animation anim = AnimationUtils.loadAnimation(ChangeDeviceImageActivity.this,
                R.anim.popwindow_remount_open);
        pickButtonLayout.startAnimation(anim);
    }

    /**
     * Order matters: the window is built first, then filled from path, then shown centred over the
     * root view.
     */
    private void showCropWindow() {
        createCropWindow();
        loadImageIntoCropper();
        cropPopup.setAnimationStyle(R.style.AnimationPreview);
        cropPopup.showAtLocation(imageLayout.getRootView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Only called from the menu's own listeners, so pickPopup has already been created.
     */
    private void dismissPickMenu() {
        pickPopup.dismiss();
    }

    private void createPickMenu() {
        View contentView = View.inflate(ChangeDeviceImageActivity.this,
                R.layout.select_pic_popupwindow_layout, null);
        // Full-screen popup; the background drawable is set so that outside touches and Back can
        // dismiss it together with setOutsideTouchable.
        pickPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        pickPopup.setBackgroundDrawable(new BitmapDrawable());
        Button takePhotoButton = (Button) contentView
                .findViewById(R.id.btn_take_photo);
        takePhotoButton.setOnClickListener(pickMenuClickListener);
        Button pickPhotoButton = (Button) contentView
                .findViewById(R.id.btn_pick_photo);
        Button cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
        pickButtonLayout = (LinearLayout) contentView.findViewById(R.id.pic_button);
        pickPhotoButton.setOnClickListener(pickMenuClickListener);
        cancelButton.setOnClickListener(pickMenuClickListener);
        contentView.findViewById(R.id.pic_bank)
                .setOnClickListener(pickMenuClickListener);
        pickPopup.setFocusable(true);
        pickPopup.setOutsideTouchable(true);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(imageLayout.getWindowToken(), 0); // 强制隐藏键盘
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera or gallery does nothing. A gallery result
     * needs its data Intent for the URI, while a camera result is read from the file whose path
     * takePhoto stored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (resultCode == RESULT_OK) {

            if (data != null && requestCode == REQ_CODE_PICK) {

                handlePickedImage(data);

            } else if (requestCode == REQ_CODE_CAPTURE) {

                openCropper();

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 把相册选择的照片URI转换成真实路径
     *
     * @param data
     */
    private void handlePickedImage(Intent data) {

        Uri uri = data.getData();
        // path is overwritten even when the resolver returns null or empty; in that case the
        // cropper is not opened.
        path = UriPathResolver.getPath(ChangeDeviceImageActivity.this, uri);
        if (path != null && !TextUtils.isEmpty(path))
            openCropper();
    }

    private View.OnClickListener cropCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            cropPopup.dismiss();
        }
    };

    /**
     * Saves the crop before closing the popup, so clipLayout is still the live view when clip()
     * runs.
     */
    private View.OnClickListener cropConfirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            saveCroppedImage();
            cropPopup.dismiss();
        }
    };

    private void openCropper() {
        showCropWindow();
    }

    /**
     * Sizes the image view to the full display width at a 5:3 ratio, e.g. a 1080-pixel-wide
     * display gives 1080 * 3 / 5 = 648 pixels of height.
     */
    private void initViews() {
        initTitleBar();
        imageLayout = (RelativeLayout) findViewById(R.id.rl_house_image_layout);
        changeImage = (ImageView) findViewById(R.id.change_image);
        WindowManager manager = getWindowManager();
        int width = manager.getDefaultDisplay().getWidth();
        int height = manager.getDefaultDisplay().getHeight();
        ViewGroup.LayoutParams layoutParams = changeImage.getLayoutParams();
        Log.e("zhao1", "height" + height + "width" + width);
        layoutParams.width = width;
        layoutParams.height = (int) (width * 3.0f / 5.0f);
        changeImage.setLayoutParams(layoutParams);

    }

    private void initTitleBar() {
        titleView = (TitleView) findViewById(R.id.change_image_title);
        titleView.setBackButton(R.drawable.title_back);
        titleView.setTitleName("Zone images");
        titleView.setMenuImage(R.drawable.change_head_icon);
        // The title bar's menu icon is the only entry point to the camera/gallery choice.
        titleView.setMenuClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPickMenu();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_image);

        accessToken = getSharedPreferences("account", MODE_PRIVATE).getString("Access_token", "");
        username = getSharedPreferences("account", MODE_PRIVATE).getString("username", "");
        context = this;
        serialNumber = getIntent().getStringExtra("sn");
        // A photo's path outlives the screen being recreated while the camera is in front.
        if (savedInstanceState != null)
            path = savedInstanceState.getString("path");
        // Clears any earlier crop path for this serial, so loadSavedImage falls back to the
        // "image" entry until a new crop is saved.
        getSharedPreferences("lsimage", MODE_PRIVATE).edit().putString(serialNumber, "").commit();
        initViews();
    }

    private Bitmap croppedBitmap = null;

    public void takePhoto() {
        String fileName = currentTimestamp();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Saved in the public DCIM folder as a timestamp-named PNG; if currentTimestamp fails, the
        // name is just ".png".
        File image = new File(dcim, fileName + ".png");
        // The camera app gets a content URI it may write to; a file URI is refused by Android.
        Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", image);
        // The path is stored before the camera starts, because the capture result does not return
        // it and onActivityResult relies on this field (kept in onSaveInstanceState).
        path = image.getAbsolutePath();

        // 系统常量， 启动相机的关键
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定照片保存路径（SD卡）
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Lets the camera app write to the content URI it was given.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // 1为拍照后的返回码
        startActivityForResult(intent, REQ_CODE_CAPTURE);
    }

    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        // Asks the gallery for any image MIME type from shared external storage; the result
        // arrives with REQ_CODE_PICK.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // 2为文件选取后的返回码
        startActivityForResult(intent, REQ_CODE_PICK);
    }

    private void createCropWindow() {
        View contentView = View.inflate(ChangeDeviceImageActivity.this,
                R.layout.add_house_pic_cut, null);
        cropPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        clipLayout = (ClipImageLayout) contentView.findViewById(R.id.id_clipImageLayout);
        RelativeLayout cutCancel = (RelativeLayout) contentView
                .findViewById(R.id.pic_cut_cancel);
        RelativeLayout cutConfirm = (RelativeLayout) contentView
                .findViewById(R.id.pic_cut_choose);
        cutCancel.setOnClickListener(cropCancelListener);
        // Each new crop window gets the shared cancel and confirm listeners, which act on the
        // current cropPopup field.
        cutConfirm.setOnClickListener(cropConfirmListener);
    }

    /**
     * Does nothing if clip() returns null. Otherwise it shows the crop at once, saves it as "img"
     * plus the serial number, and stores the returned path under the serial in "lsimage" before
     * showing the success dialog.
     */
    private void saveCroppedImage() {
        croppedBitmap = clipLayout.clip();
        if (croppedBitmap != null) {
            changeImage.setImageBitmap(croppedBitmap);
            myloadingDialog = UiHelper.createLoadingDialog(ChangeDeviceImageActivity.this,
                    "");
            myloadingDialog.show();
            String savedPath = severs.saveMyBitmap(croppedBitmap, "img" + serialNumber, ChangeDeviceImageActivity.this);
            getSharedPreferences("lsimage", MODE_PRIVATE).edit().putString(serialNumber, savedPath).commit();

            UiHelper.showMessageDialog(context, "", "Successful", "",
                    "", "", dismissCallback, getString(R.string.ok));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the picture reflects the latest stored path.
        loadSavedImage();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending image path so onCreate can restore it after recreation.
        outState.putString("path", path);
    }

    /**
     * Prefers this visit's crop in "lsimage"; otherwise it uses the "image" entry, whose value
     * add_2 writes as a comma followed by the path. For example, ",/dcim/a.png" splits into "" and
     * "/dcim/a.png", and element 1 is decoded.
     */
    private void loadSavedImage() {
        if (serialNumber != null && !serialNumber.equals("")) {
            //加载临时图片
            String tempPath = getSharedPreferences("lsimage", MODE_PRIVATE).getString(serialNumber, "");
            if (tempPath.equals("")) {
                //加载图片缓存
                String img = getSharedPreferences("image", MODE_PRIVATE).getString(serialNumber, "");
                if (!img.equals("")) {
                    String[] array = img.split(",");
                    Bitmap bit = BitmapFactory.decodeFile(array[1]);
                    changeImage.setBackground(UiHelper.bitmapToDrawable(bit));
                }
            } else {
                changeImage.setBackground(UiHelper.bitmapToDrawable(BitmapFactory.decodeFile(tempPath)));
            }

        }
    }
}
