/*
 * Shows the growth record of one plant plan as a list of photos, each with its timestamp, message
 * and a day number counted from the plan's start date, and lets the user add or delete entries.
 * onCreate runs initViews, which wires up the views and the single HTTP callback, and then
 * loadPlantData, which reads the intent extras, requests the record list and reads the plan start
 * date. Add and delete requests go through httpClient. When one succeeds, the callback asks for
 * getplantrecord again, and that response replaces the photos list, redraws the adapter and
 * dismisses requestDialog. Adding starts in openGallery; the picked image comes back through
 * onActivityResult, and a mood dialog then uploads it.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.config.AppConfig;
import com.CloudGarden.CloudGardenPlus.community.view.ItemViewHolder;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planphoto;
import com.CloudGarden.CloudGardenPlus.utils.UiHelper;
import com.CloudGarden.CloudGardenPlus.view.WrapContentLinearLayoutManager;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liaoinstan.springview.widget.SpringView;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class photolist extends BaseActivity {
    private RecyclerView recyclerView;
    private PhotoAdapter adapter;
    private SpringView springView;
    private MyAcitonBar actionBar;
    private MaterialDialog requestDialog;
    private MaterialDialog photoDialog;
    private LinearLayout loadingLayout;
    private ProgressBar progressBar;
    private MyMasterHttp httpClient;
    /**
     * Shared by the HTTP callback, which clears and refills it, and PhotoAdapter, which reads it;
     * while it is empty the adapter shows a single placeholder row.
     */
    private List<planphoto> photos = new ArrayList<>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions = AppConfig.getImageOptions();
    /**
     * Stays null until loadPlantData parses the plan's start time; while it is null, bindItem
     * leaves the day label unset.
     */
    Date startDate = null;
    /**
     * Copied from the "now" intent extra in loadPlantData; when it is false the add button is
     * hidden.
     */
    boolean now = false;

    /**
     * 异步图片加载器
     */
    private void loadImage(String url, final int viewId, DisplayImageOptions options, final ItemViewHolder holder) {
        imageLoader.displayImage(url, holder.getImageView(viewId), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

                holder.getImageView(viewId).setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {

            }
        });
    }

    /**
     * 初始化视图控件
     */
    private void initViews() {
        loadingLayout = (LinearLayout) findViewById(R.id.lv_pb_loading);
        httpClient = new MyMasterHttp(this);
        // Every response passes through this one listener, and the "type" string picks the
        // handler.
        httpClient.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle data) {
                String message = data.getString("message");
                String type = data.getString("type");
                // On success requestDialog stays open through the follow-up getplantrecord
                // request, and that response's handler dismisses it.
                if (type.equals("addplantrecord"))
                    if (message.equals("Success")) {
                        httpClient.getplantrecord(Aes.APIKEY, getIntent().getStringExtra("ID"));
                    } else {
                        requestDialog.dismiss();
                        showMessage(message);
                    }
                if (type.equals("deleteplantrecord"))
                    if (message.equals("Success")) {
                        httpClient.getplantrecord(Aes.APIKEY, getIntent().getStringExtra("ID"));
                    } else {
                        requestDialog.dismiss();
                        showMessage(message);
                    }
                // Dismisses requestDialog even when it was never shown, as on the first load or a
                // pull refresh.
                if (type.equals("getplantrecord")) {
                    requestDialog.dismiss();
                    if (message.equals("Success")) {
                        photos.clear();
                        Gson gson = new Gson();
                        String json = data.getString("data");
                        // An empty "data" string means no records, so the list stays cleared and
                        // the adapter falls back to its placeholder row.
                        if (!json.equals("")) {
                            List<planphoto> photoList = gson.fromJson(json, new TypeToken<List<planphoto>>() {
                            }.getType());
                            photos.addAll(photoList);
                        }
                        // Must come after the list is rebuilt, so that every row rebinds against
                        // the new contents.
                        adapter.notifyDataSetChanged();
                        springView.onFinishFreshAndLoad();
                        progressBar.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                    } else {
                        // On failure the message appears and a pull is finished; the list and the
                        // loading layout keep their current state.
                        springView.onFinishFreshAndLoad();
                        showMessage(message);
                    }
                }
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);
        // Both stay visible until the first successful getplantrecord response hides them.
        progressBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
        actionBar.setTitle(getString(R.string.Plant_growth_record));
        actionBar.setPost(getString(R.string.add));
        actionBar.setPostVisibility(true);
        // The "add" action starts the add flow; loadPlantData hides this button for plans that are
        // not current.
        actionBar.setPostClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.re_postList);
        adapter = new PhotoAdapter();
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        springView = (SpringView) findViewById(R.id.springview);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // The response handler finishes the spring animation on success and on failure.
                httpClient.getplantrecord(Aes.APIKEY, getIntent().getStringExtra("ID"));
            }

            @Override
            public void onLoadmore() {
                // Nothing is paged, so a pull-up is finished at once.
                springView.onFinishFreshAndLoad();
            }

        });
        // Shared by add and delete: each shows it before its request, and the getplantrecord
        // response or a failure dismisses it.
        requestDialog = UiHelper.createLoadingDialog(this, getString(R.string.request_service));
        requestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        springView.setHeader(new com.liaoinstan.springview.container.DefaultHeader(this));
        springView.setFooter(new com.liaoinstan.springview.container.DefaultFooter(this));

        photoDialog = new MaterialDialog.Builder(this).customView(R.layout.photo_show, false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                    }
                })
                .positiveText(R.string.ok)
                .build();

    }

    /**
     * Compares the locale's language code, e.g. "zh" gives true and "en" gives false.
     */
    private boolean IsChinese() {
        Locale locale = this.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    class PhotoAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemViewType(int position) {
            // Any non-empty list uses the default view type; the placeholder type applies only
            // when photos is empty.
            if (photos.size() > 0)
                return super.getItemViewType(position);
            // -1 selects the empty-list placeholder layout
            return -1;
        }

        /**
         * Picks the normal row layout or the empty placeholder according to the type from
         * getItemViewType.
         */
        public ItemViewHolder createItemView(ViewGroup parent, int viewType) {
            if (viewType != -1)
                return ItemViewHolder.create(photolist.this, parent, R.layout.sc910_photo_list_item);
            return ItemViewHolder.create(photolist.this, parent, R.layout.sc910_photo_list_null);
        }

        /**
         * The placeholder row gets no binding; it relies on its layout alone.
         */
        public void bindItem(ItemViewHolder holder, int position) {
            if (photos.size() > 0) {
                final planphoto photo = photos.get(position);
                holder.setText(R.id.time, photo.TimeStamp);
                holder.setText(R.id.message, photo.Message);

                if (startDate != null) {
                    try {
                        // Only the date part before the first space of TimeStamp is parsed. The
                        // gap from startDate plus one is shown, so a gap of 0 reads as day 1. A
                        // parse failure leaves the label unset.
                        Date end = new SimpleDateFormat("yyyy-MM-dd").parse(photo.TimeStamp.split(" ")[0]);
                        if (IsChinese())
                            holder.setText(R.id.date, "第" + (Aes.getGapCount(startDate, end) + 1) + "天");
                        else holder.setText(R.id.date, (Aes.getGapCount(startDate, end) + 1) + getString(R.string.day));
                    } catch (Exception e) {
                    }
                }
                // The photo's ImageUrl goes through the shared display options and loadImage.
                loadImage(photo.ImageUrl, R.id.iv_ruleType, imageOptions, holder);
                holder.setOnClickListener(R.id.iv_ruleType, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the photo opens photo_show with the image URL as the "url"
                        // extra.
                        Intent intent = new Intent(photolist.this, photo_show.class);
                        intent.putExtra("url", photo.ImageUrl);
                        startActivity(intent);
                    }
                });
                holder.setOnClickListener(R.id.lin_GO, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // position is captured at bind time, and the click reads photos at that index. This
                // holds because every list change calls notifyDataSetChanged and rebinds.
                holder.setOnClickListener(R.id.delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The delete request carries the Id of the record at this position; on
                        // success the callback fetches the list again.
                        requestDialog.show();
                        httpClient.deleteplantrecord(Aes.APIKEY, photos.get(position).Id);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Reports one item for an empty list so the placeholder row is shown.
            return photos.size() > 0 ? photos.size() : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }
    }

    /**
     * Passed to the picker as its preselection, then replaced by the result in onActivityResult.
     */
    private List<LocalMedia> selectList = new ArrayList<>();

    /**
     * Opens the picker for a single image, with camera, crop at a 3:2 ratio and compression, and
     * asks for the result under request code 188, the code onActivityResult matches.
     */
    private void openGallery() {
        PictureSelector.create(photolist.this)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(1)
                .minSelectNum(1)
                .imageSpanCount(4)
                .selectionMode(1)
                .previewImage(true)
                .compressGrade(1)
                .isCamera(true)
                .isZoomAnim(true)
                .sizeMultiplier(0.5F)
                .setOutputCameraPath("/CustomPath")
                .enableCrop(true)
                .compress(true)
                .compressMode(2)
                .glideOverride(1080, 710)
                .withAspectRatio(3, 2)
                .hideBottomControls(false)
                .freeStyleCropEnabled(false)
                .circleDimmedLayer(false)
                .showCropFrame(true)
                .showCropGrid(true)
                .openClickSound(true)
                .selectionMedia(selectList)
                .previewEggs(true)
                .cropCompressQuality(90)
                .compressMaxKB(1000)
                .compressWH(1080, 710)
                .cropWH(1080, 710)
                .rotateEnabled(true)
                .scaleEnabled(true)
                .forResult(188);
    }

    public void loadPlantData() {
        // Reads the extra that decides whether entries can still be added.
        now = getIntent().getBooleanExtra("now", false);
        if (!now)
            actionBar.setPostVisibility(false);
        httpClient.getplantrecord(Aes.APIKEY, getIntent().getStringExtra("ID"));
        // The stored plan is keyed by the plantMac extra. If nothing is stored the empty default
        // skips parsing, and startDate stays null.
        SharedPreferences planPreferences = getSharedPreferences("plan910", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String planJson = planPreferences.getString(getIntent().getStringExtra("plantMac"), "");
        if (!planJson.equals("")) {
            planlist plantPlan = gson.fromJson(planJson, new TypeToken<planlist>() {
            }.getType());
            try {
                // Only the date part in yyyy-MM-dd form is used. A parse failure is swallowed, so
                // day labels are not shown.
                startDate = new SimpleDateFormat("yyyy-MM-dd").parse(plantPlan.Plan.Starttime);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything other than RESULT_OK, such as a cancelled pick, falls through with no action.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 188:
                        // 图片选择结果回调
                        selectList = PictureSelector.obtainMultipleResult(data);
                        // The first branch covers crop without compression, the second any
                        // compressed result, and the last an untouched original; only the second
                        // goes on to upload.
                        if (selectList.get(0).isCut() && !selectList.get(0).isCompressed()) {
                            // 裁剪过
                            String path = selectList.get(0).getCutPath();
                        } else if (selectList.get(0).isCompressed() || (selectList.get(0).isCut() && selectList.get(0).isCompressed())) {
                            // 压缩过,或者裁剪同时压缩过,以最终压缩过图片为准
                            Bitmap bitmap = BitmapFactory.decodeFile(selectList.get(0).getCompressPath(), new BitmapFactory.Options());
                            EditText editText = new EditText(this);
                            // Skip uploads the bitmap with an empty message and Post uploads it
                            // with the typed text. Both show requestDialog, which stays open until
                            // the refreshed list arrives or the add fails.
                            MaterialDialog moodDialog = new MaterialDialog.Builder(this)
                                    .title("Mood at the moment")
                                    .customView(editText, true)
                                    .negativeText(getString(R.string.Skip))
                                    .positiveText(getString(R.string.Post))
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            requestDialog.show();
                                            httpClient.addplantrecord(Aes.APIKEY, getIntent().getStringExtra("plantMac"), bitmap, "");
                                            dialog.dismiss();
                                        }
                                    })
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            requestDialog.show();
                                            httpClient.addplantrecord(Aes.APIKEY, getIntent().getStringExtra("plantMac"), bitmap, editText.getText().toString());
                                            dialog.dismiss();
                                        }
                                    })
                                    .build();
                            moodDialog.show();
                        } else {
                            // 原图地址
                            String path = selectList.get(0).getPath();
                        }
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sc910_photo_list);
        // initViews must run first, because loadPlantData uses actionBar and httpClient, which it
        // creates.
        initViews();
        loadPlantData();
    }
}
