/*
 * Shows the terms of use in a WebView and waits for the user to agree or refuse. The page address
 * is the path of the contents row with id 90000, read from the app database. Agreeing saves a
 * preference flag, opens MenuActivity and closes this screen. Refusing opens a dialog whose OK
 * button closes this screen. Portrait orientation is fixed.
 */
package jp.lg.tokushima.naka.town.bousaiapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.ContentsEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.ContentsModel;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.exceptions.ApplicationException;

public class TermsOfServiceActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_of_service);

        // 画面の向き設定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The database is opened read-only and closed in finally, so it is released even if the
        // lookup throws. The entity is used only after the close.
        final Database db = Database.open(new BousaiDatabaseHelper(getApplicationContext()).getReadableDatabase());
        ContentsEntity contentsEntity;
        try {
            contentsEntity = ContentsModel.selectContentsId(db, 90000);
        }finally {
            db.close();
        }
        // Without the terms row there is nothing to show, so creation stops with code 200 before
        // any view is wired.
        if (contentsEntity == null) {
            throw new ApplicationException(200,"contents not found");
        }

        WebView myWebView = findViewById(R.id.terms_web_view);
        // The stored path is loaded exactly as it is. No query string or prefix is added.
        myWebView.loadUrl(contentsEntity.path);

        findViewById(R.id.terms_agree_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptTerms();
            }
        });
        findViewById(R.id.terms_reject_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectTerms();
            }
        });
    }

    public void acceptTerms() {
        // The agreement flag is saved under "app_pref_is_agree" before MenuActivity starts.
        // finish() then removes this screen, so Back does not return to the terms.
        G.appPrefs.setBoolean("app_pref_is_agree", true);
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        finish();
    }

    public void rejectTerms() {
        showExitDialog();
    }

    /**
     * The dialog has only an OK button. Dismissing it any other way, such as with Back, leaves the
     * terms screen open and the flag unset.
     */
    public final void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(getString(R.string.dlg_finish_app));
        builder.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // finish() closes this activity only. The preference is not written.
                finish();
            }
        });
        builder.show();
    }
}
