/*
 * Edits a zone name, prefilled from the "lockName" extra, and on Save stores the trimmed,
 * non-empty name under "name" in the "device" preferences, where add_2 picks it up in onResume.
 * onCreate first clears that entry, so leaving without saving hands back an empty name and the
 * caller keeps its own text.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc6400.add;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.widget.TitleView;

public class ChangeDeviceNameActivity extends Activity {
    private Context context;
    private TitleView titleView;
    private EditText nameInput;
    private String lockName;
    private Dialog loadingDialog = null;

    private void initViews() {
        initTitleBar();
        nameInput = (EditText) findViewById(R.id.lock_name);
        // The extra may be absent; the field then stays empty.
        lockName = this.getIntent().getStringExtra("lockName");
        if (lockName != null) {
            nameInput.setText(lockName);
        }
    }


    private void initTitleBar() {
        titleView = (TitleView) findViewById(R.id.title);
        titleView.setBackButton(R.drawable.title_back);
        titleView.setTitleName("Update Name");
        titleView.setMenuText("Save");
        titleView.setMenuClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming means "  Front  " is saved as "Front" and input made only of spaces is
                // rejected with the name_empty message.
                lockName = nameInput.getText().toString().trim();
                if (!"".equals(lockName)) {
                    getSharedPreferences("device", MODE_PRIVATE).edit().putString("name", lockName).commit();
                    Toast.makeText(getApplicationContext(),"OK",Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.name_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sc6400_change_name);
        context = this;
        // Cleared before anything else so a name saved on an earlier visit cannot be mistaken for
        // a new one.
        getSharedPreferences("device", MODE_PRIVATE).edit().putString("name", "").commit();
        initViews();
    }
}
