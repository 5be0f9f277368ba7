/*
 * Loads the device's rules with getrules and lists each one as "Name: Cmd RuleType", marking
 * inactive rules. Every reply passes through one callback keyed by its "type". A failure is shown,
 * "getrules" redraws the list, and a successful "setrules" or "deleterule" clears the form and
 * editing, then reloads. show keeps rules and the adapter index-parallel. Without "isset" the form
 * is hidden and no tap, long-tap or save handlers are attached, so the list can only be read.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc6400.rule;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of one device (extra "mac"), as the cloud keeps them. With "isset" they can be set
 * too: a tap puts a rule in the form to change it, a long tap deletes it, and the form saves a
 * new rule when none is picked.
 */
public class RuleActivity extends BaseActivity {
    /**
     * This list is parallel to the adapter's rows, so a tapped position is rules.get(position).
     */
    private final List<JSONObject> rules = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private MyMasterHttp ruleHttp;
    private String mac;
    /** The rule being changed in the form, or null for a new one. */
    private JSONObject editing;
    private EditText nameEdit, cmdEdit, typeEdit;
    private CheckBox activeBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rule_activity);
        ((MyAcitonBar) findViewById(R.id.lin_myActionBar)).setTitle(getString(R.string.rules));
        // This mac is sent with every getrules and setrules call.
        mac = getIntent().getStringExtra("mac");
        ListView list = (ListView) findViewById(R.id.list_rules);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        nameEdit = (EditText) findViewById(R.id.et_ruleName);
        cmdEdit = (EditText) findViewById(R.id.et_ruleCmd);
        typeEdit = (EditText) findViewById(R.id.et_ruleType);
        activeBox = (CheckBox) findViewById(R.id.cb_ruleActive);
        boolean isSet = getIntent().getBooleanExtra("isset", false);
        findViewById(R.id.lin_ruleSet).setVisibility(isSet ? View.VISIBLE : View.GONE);
        if (isSet) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // editing holds the same object that is in rules. After a save or delete it is
                    // cleared, and the reload replaces the list.
                    editing = rules.get(position);
                    nameEdit.setText(editing.getString("Name"));
                    cmdEdit.setText(editing.getString("Cmd"));
                    typeEdit.setText(editing.getString("RuleType"));
                    // Any IsActive other than "0", including a missing value, shows as checked.
                    activeBox.setChecked(!"0".equals(editing.getString("IsActive")));
                }
            });
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // There is no confirmation step; the list only changes after the reply
                    // triggers a reload.
                    ruleHttp.deleterule(Aes.APIKEY, rules.get(position).getString("RuleId"));
                    return true;
                }
            });
            findViewById(R.id.btn_ruleSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        }
        ruleHttp = new MyMasterHttp(this);
        ruleHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle bundle) {
                String type = bundle.getString("type");
                // Success is checked before the type, and "Success".equals also copes with a null
                // message.
                if (!"Success".equals(bundle.getString("message"))) {
                    showMessage(bundle.getString("message"));
                } else if (type.equals("getrules")) {
                    show(JSON.parseObject(bundle.getString("data")).getJSONArray("Rules"));
                } else if (type.equals("setrules") || type.equals("deleterule")) {
                    // The form returns to its new-rule state: no rule picked, empty fields and the
                    // box checked.
                    editing = null;
                    nameEdit.setText("");
                    cmdEdit.setText("");
                    typeEdit.setText("");
                    activeBox.setChecked(true);
                    ruleHttp.getrules(Aes.APIKEY, mac);
                }
            }
        });
        ruleHttp.getrules(Aes.APIKEY, mac);
    }

    private void save() {
        String name = nameEdit.getText().toString().trim();
        String cmd = cmdEdit.getText().toString().trim();
        String ruleType = typeEdit.getText().toString().trim();
        // Only the name and command are required; the rule type may be left empty.
        if (name.isEmpty() || cmd.isEmpty()) {
            showMessage(getString(R.string.location_cant_not_be_empty));
        } else if (editing == null) {
            // A new rule sends no RuleId and no active flag.
            ruleHttp.setrules(Aes.APIKEY, mac, cmd, name, ruleType);
        } else {
            // Changing a picked rule sends its RuleId and the checkbox. For example, tapping a
            // rule, editing its Cmd and saving sends setrules with that rule's RuleId.
            ruleHttp.setrules(Aes.APIKEY, mac, cmd, name, ruleType, editing.getString("RuleId"), activeBox.isChecked());
        }
    }

    private void show(JSONArray list) {
        rules.clear();
        adapter.clear();
        for (int i = 0; i < list.size(); i++) {
            JSONObject rule = list.getJSONObject(i);
            rules.add(rule);
            // For example, Name "Morning", Cmd "ON", RuleType "1" and IsActive "0" show as
            // "Morning: ON 1 <rule_inactive text>".
            adapter.add(rule.getString("Name") + ": " + rule.getString("Cmd") + " " + rule.getString("RuleType")
                    + ("0".equals(rule.getString("IsActive")) ? " " + getString(R.string.rule_inactive) : ""));
        }
    }
}
