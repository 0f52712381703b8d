/*
 * Shows either the privacy policy or the FAQ, chosen by the key_policy intent extra. The text is
 * read from the matching asset and rendered as HTML, the title comes from string resources, and
 * the back icon closes the screen.
 */
package com.welmevan.sms.collections;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.welmevan.sms.collections.util.AppHelper;

import java.io.IOException;
import java.io.InputStream;

public class PolicyActivity extends BaseActivity {

    /**
     * Maps key_policy to the policy asset and key_faq to the faq asset; any other key yields empty
     * text.
     */
    private String getContentForKey(String key) {
        String content = "";
        if ("key_policy".equals(key)) {
            content = readAssetText("policy");
        } else if (key.equals("key_faq")) {
            content = readAssetText("faq");
        }
        return content;
    }

    /**
     * Reads the whole asset as text. On an IOException the trace is printed and an empty string is
     * returned, so the screen shows blank content.
     */
    private String readAssetText(String assetName) {
        String text = "";
        try {
            InputStream is = getApplicationContext().getAssets().open(assetName);
            text = AppHelper.readStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    private String getTitleForKey(String key) {
        if (key.equals("key_policy")) {
            return getString(R.string.privacy_policy);
        } else if (key.equals("key_faq")) {
            return getString(R.string.faq);
        }
        return "";

    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_policy);
        getSupportActionBar().hide();


        // This one extra holds either key_policy or key_faq, and that value selects both the title
        // and the content.
        final String key = getIntent().getStringExtra("key_policy");

        TextView textTitle = findViewById(R.id.name_title);
        textTitle.setText(getTitleForKey(key));

        TextView textInfo = findViewById(R.id.text_info);
        textInfo.setText(Html.fromHtml(getContentForKey(key)));

        findViewById(R.id.layout_top_icon_back).setOnClickListener(this);
    }


    @Override
    public String getBannerAdUnitId() {
        return getString(R.string.admod_ad_policy_banner_unit_id);
    }

    public void clickBack(View view) {
        super.onBackPressed();
    }

    /**
     * Only the back icon is registered with this listener, and it uses the normal back behaviour.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_top_icon_back: {
                onBackPressed();
                break;
            }
            default: {
                break;
            }
        }
    }
}
