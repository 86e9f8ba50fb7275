/*
 * Screen for entering a custom tag: the add button checks the typed text, uploads it as a tag and
 * returns it to the calling activity. The text goes back through setResult with RESULT_OK under
 * the extra content. The activity then finishes without waiting for the upload, whose response is
 * ignored.
 */
package com.yx.schoolcut;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;

import java.util.HashMap;

import org.apache.http.Header;

public class NewLabelActivity extends MyBaseActivity implements View.OnClickListener {

    @ViewInject(R.id.back)
    private ImageView back;

    @ViewInject(R.id.add)
    TextView add;

    @ViewInject(R.id.label_text)
    private TextView label_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_label);
        MyApplication.getInstance().addActivity(NewLabelActivity.this);
        ViewUtils.inject(this);

    }

    @OnClick({ R.id.back, R.id.add })
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.add:
            String content = label_text.getText().toString();
            if (Utils.isNotEmpty(content)) {
                // A length under 5 means at most four chars: a two-character tag passes, while a
                // five-character one gets the limit toast.
                if (content.length() < 5) {
                    // The upload is started first, then the result is set and the screen finishes;
                    // the request does not hold up the return.
                    Imput();
                    Intent intent = new Intent();
                    intent.putExtra("content", content);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "标签内容最多四个字符", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "标签内容不能为空", Toast.LENGTH_LONG).show();
            }
            break;
        }
    }

    /**
     * Posts {item: tag, value: text} as plain JSON in postparam with the saved token header,
     * through a new AsyncHttpClient each call; both callbacks are empty, so the outcome has no
     * effect on the screen.
     */
    private void Imput() {
        AsyncHttpClient client = new AsyncHttpClient();
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("item", "tag");
        hashMap.put("value", label_text.getText().toString());
        Gson gson = new Gson();

        String tag_concent = gson.toJson(hashMap);
        params.put("postparam", tag_concent);
        String token = Utils.getValue(getApplicationContext(), "token", "");
        client.addHeader("token", token);
        System.out.println("自定义标签请求参数:" + tag_concent);

        client.post(ScConstants.Global.IMPUT, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {

            }
        });
    }

}
