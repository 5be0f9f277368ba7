/*
 * Sends the user straight to the device list when the "shared" prefs flag "islog" is already set.
 * Otherwise it shows the sign-in form, checks that both fields are filled, and hands them to
 * MySetHttpUtil.doLogin. Any JsonLoginBean posted on the default EventBus reaches onLogin. A
 * non-zero result code shows the reply's error, while zero stores the API key and sets "islog" so
 * the next launch skips the form.
 */
package com.CloudGarden.CloudGardenPlus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonLoginBean;
import com.CloudGarden.CloudGardenPlus.community.set.http.MySetHttpUtil;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/** Sign-in: e-mail and password go to the cloud; the API key it returns is kept in prefs "user". */
public class Login extends BaseActivity {
    private EditText emailEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This return comes before the layout is set and before the EventBus register, so no form
        // is built on this path.
        if (getSharedPreferences("shared", MODE_PRIVATE).getBoolean("islog", false)) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        ((MyAcitonBar) findViewById(R.id.lin_myActionBar)).setTitle(getString(R.string.login));
        emailEdit = (EditText) findViewById(R.id.et_email);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the e-mail is trimmed; spaces in the password are sent exactly as typed.
                String email = emailEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString();
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                    showToast(getString(R.string.email_password_empty));
                } else {
                    MySetHttpUtil.doLogin(Login.this, email, password);
                }
            }
        });
        // Registration happens only on the form path, so login replies are handled only while the
        // form is shown.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onLogin(JsonLoginBean json) {
        if (json.getResultCode() != 0) {
            // A failed reply with no error message shows nothing and leaves the form as it is.
            if (json.getErrorMessage() != null) {
                showToast(json.getErrorMessage());
            }
            return;
        }
        // The key goes into memory first so the next screen's requests can use it at once;
        // commit() writes to disk before the next screen opens.
        Aes.APIKEY = json.getAPI_KEY();
        getSharedPreferences("user", MODE_PRIVATE).edit().putString("API_KEY", Aes.APIKEY).commit();
        getSharedPreferences("shared", MODE_PRIVATE).edit().putBoolean("islog", true).commit();
        openMain();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps Login off the back stack, so Back from the device list does not return
        // to the form.
        finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
