package com.evririo.projects.data.downloader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evririo.kutils.LocaleHelper;
import com.evririo.kutils.extention.FilesKt;
import com.evririo.projects.vanoord.R;

/**
 * Asks whether a large download may go over a connection that is not wifi. DownloadService waits
 * for the answer, so it is sent exactly once however the dialog is left; leaving it without
 * continuing declines.
 */
public class NoWifiDialogActivity extends AppCompatActivity implements View.OnClickListener {
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_no_wifi_dialog);

        long bytesTotal = getIntent().getLongExtra("bytes_total", 0);
        int filesTotal = getIntent().getIntExtra("files_total", 0);
        TextView body = findViewById(R.id.dialog_no_wifi_body);
        body.setText(getResources().getQuantityString(R.plurals.dialog_no_wifi_body, filesTotal,
                filesTotal, FilesKt.toByteDisplayString(bytesTotal)));
        findViewById(R.id.dialog_no_wifi_continue).setOnClickListener(this);
        findViewById(R.id.dialog_no_wifi_cancel).setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onClick(View view) {
        answer(view.getId() == R.id.dialog_no_wifi_continue);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Back, a touch outside or the task being closed decline. A rotation shows the dialog again.
        if (!isChangingConfigurations()) {
            answer(false);
        }
    }

    private void answer(boolean result) {
        if (answered) {
            return;
        }
        answered = true;
        Intent intent = new Intent("com.evririo.projects.vanoord.wifi_dialog_result");
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
