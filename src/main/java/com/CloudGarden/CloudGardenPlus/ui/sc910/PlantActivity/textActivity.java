/*
 * Shows the test layout under the base class's action bar and fills one text view with a row of
 * equals signs; initActionBar leaves the supplied configuration unchanged.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity;

import android.os.Bundle;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.base.ActionBarConfig;
import com.CloudGarden.CloudGardenPlus.community.base.SpringBaseActivity;

public class textActivity  extends SpringBaseActivity {
    @Override
    protected boolean showActionBar() {
        return  true;
    }

    @Override
    protected void initActionBar(ActionBarConfig actionBarConfig) {

    }

    protected void setDividerText(){
        TextView tv = (TextView) findViewById(R.id.textView5);
        tv.setText("===========");


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        // Runs after setContentView, since textView5 only exists once the layout is inflated.
        setDividerText();

    }
}
