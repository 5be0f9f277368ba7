/*
 * Lets the user rename the current plant on a device identified by the plantMac intent extra.
 * onCreate builds the views and the server callback, then loadNickname reads the stored plan
 * history for that MAC and shows the name of the entry flagged now. Saving writes the new name
 * under the same MAC key in both the plan910 and plantHistory preferences. It then sends the name
 * to the server through MyMasterHttp and waits behind a loading dialog. The callback closes the
 * screen only when the server answers Success.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.dialog.LoadingDialogs;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.ComparatorValues;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planHistory;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class seednameupdate extends BaseActivity {
    private MyAcitonBar  actionBar ;//标题栏
    private EditText nickName;//昵称

    private MyMasterHttp masterHttp;
    /**
     * Plan history for this MAC, filled by loadNickname and rewritten by savePlantName. It stays
     * an empty list when nothing is stored, so neither loop then finds a current entry.
     */
    private List<planHistory> planHistories   = new ArrayList<>();

    private Dialog loadingDialog;

    private void loadNickname(){
        SharedPreferences sp = getSharedPreferences("plantHistory",MODE_PRIVATE);
        Gson gson = new Gson();
        // A missing key yields the empty string, which skips parsing and leaves the list empty, so
        // the input keeps only its hint.
        String hisString = sp.getString(getIntent().getStringExtra("plantMac"), "");
        if(!hisString.equals("")){
            planHistories  = gson.fromJson(hisString, new TypeToken<List<planHistory>>(){}.getType());
            Collections.sort(planHistories,new ComparatorValues());

        }
        // Only the first entry with now set is used; later flagged entries are ignored.
        for (int i=0;i<planHistories.size();i++){
            if(planHistories.get(i).now){
                nickName.setText(planHistories.get(i).plan.Plan.Name);
                break;
            }
        }
    }


    private void  initViews(){

        masterHttp = new MyMasterHttp(seednameupdate.this);
        masterHttp.setOnMasterHttpCallBackListener( new  MyMasterHttp.MasterHttpCallBackListener(){
            @Override
            public void callBack(Bundle bundle) {
                String message  =      bundle.getString("message");
                String  type =      bundle.getString("type");
                // Other response types pass through untouched. For updateplant the dialog is
                // closed first, so a non-Success reply leaves the screen open with the server's
                // message shown.
                if (type.equals("updateplant")  ){
                    loadingDialog.cancel();
                    if(message.equals("Success")){
                        showToast("OK");
                        finish();
                    }else{
                        showToast(message);
                    }
                }

            }
        });

        loadingDialog = LoadingDialogs.create(this, getString(R.string.request_service));



        actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
        actionBar.setTitle(getString(R.string.change_name));

        actionBar.setIv1Visibility(true);
        actionBar.setIv1Resurce(R.mipmap.iv_yes_white);
        actionBar.setIv1ClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty. nickName is assigned further down, which
                // works because this listener only runs on a tap after initViews has returned.
                if(!nickName.getText().toString().trim().equals("")){
                    savePlantName();
                }else{
                    showToast(getString(R.string.Please_input_the_plant_name));

                }
            }
        });
        nickName = (EditText) findViewById(R.id.et_nickName);
        nickName.setHint(getString(R.string.plant_name));

    }

    private void savePlantName(){
        SharedPreferences sp = getSharedPreferences("plan910", MODE_PRIVATE);
        SharedPreferences sp_His = getSharedPreferences("plantHistory", MODE_PRIVATE);
        planlist plan = new planlist();
        String planJson = sp.getString(getIntent().getStringExtra("plantMac"), "");
        Gson gson=new Gson();
        // With no stored plan, the freshly constructed planlist is used as is.
        if(!planJson.equals("")) {
            plan = gson.fromJson(planJson, new TypeToken<planlist>() {
            }.getType());
        }
        plan.Plan.Name = nickName.getText().toString().trim();
        // The history entry marked now gets the same plan object, so both preference files carry
        // the edited name.
        for (int i=0;i<planHistories.size();i++){
            if(planHistories.get(i).now){
                planHistories.get(i).plan = plan;
                break;
            }
        }
        String json  =  gson.toJson(plan);
        String json_His  =  gson.toJson(planHistories);
        // Both files are committed synchronously before the request is sent, so the local name is
        // already changed whatever the server replies.
        sp.edit().putString(getIntent().getStringExtra("plantMac"), json).commit();
        sp_His.edit().putString(getIntent().getStringExtra("plantMac"),json_His).commit();

        masterHttp.updateplant(Aes.APIKEY,plan.ID,plan.Plan.Name ,"","","","","");
        loadingDialog.show();
       }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_user_nickname);
        // initViews must run first, because loadNickname writes into nickName, which initViews
        // looks up.
        initViews();
        loadNickname();
    }
}
