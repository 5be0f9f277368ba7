/*
 * Shows a sensor's history web page in a WebView, built from the API key, the intent's MAC, an
 * optional sensor key and a language flag. A progress bar tracks page loading. Only the zh-CN and
 * zh-TW locales request Chinese; every other locale requests English.
 */
package com.CloudGarden.CloudGardenPlus.ui.Sensor;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.domain.Aes;

import java.util.Locale;

public class sensor_web extends BaseActivity {
	
	
	/**
	 * Returns the bare language code except for zh-CN, zh-TW, pt-BR and pt-PT. The country is
	 * lowercased first, so "CN" matches; zh_HK, for example, returns "zh".
	 */
	private String getLanguageTag() {
	    Locale locale = Locale.getDefault();
	    String language = locale.getLanguage();
	    String country = locale.getCountry().toLowerCase();
	    if ("zh".equals(language)) {
	        if ("cn".equals(country)) {
	            language = "zh-CN";
	        } else if ("tw".equals(country)) {
	            language = "zh-TW";
	        }
	    } else if ("pt".equals(language)) {
	        if ("br".equals(country)) {
	            language = "pt-BR";
	        } else if ("pt".equals(country)) {
	            language = "pt-PT";
	        }
	    }
	    return language;
	}

	public boolean isChineseLocale() {
		String languageTag = getLanguageTag();
	    // zh_HK yields "zh" here and so counts as not Chinese, which requests English.
	    return (languageTag != null && (languageTag.trim().equals("zh-CN") || languageTag.trim().equals("zh-TW"))); 
	}
		@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_web);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
		WebView webView = (WebView) findViewById(R.id.web1);
		
		webView.setWebChromeClient(new WebChromeClient() {//设置webview的显示进度条方法
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden. Below 100 it is shown again if hidden, so a later page
                // load in the same view shows progress again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (View.GONE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
			boolean isChinese = isChineseLocale();
			String url = "https://app.portal.example/sensor-histories-page?"
					+ "api_key=" + Aes.APIKEY+"&mac=" + getIntent().getStringExtra("mac");
			// A reading's tile (wd, sd, gm or ec) opens that reading's page; the device tile the whole page.
			String sensor = getIntent().getStringExtra("sensor");
			if (sensor != null)
				url += "&sensor=" + sensor;
			// Only two language values are ever sent: "cn" or "en".
			url += (isChinese ? "&language=cn" : "&language=en");
			// The logged URL masks the API key, while the loaded URL keeps it.
			Log.e("url", url.replace("api_key=" + Aes.APIKEY, "api_key=***"));
			WebSettings settings = webView.getSettings();
			settings.setBuiltInZoomControls(true);
			settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setDefaultTextEncodingName("utf-8"); // 设置字符编码
			webView.loadUrl(url);
		
	}
}
