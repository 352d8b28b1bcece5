/*
 * Asks for a branch password, showing the branch name from the "cbranch" extra. It returns
 * whatever was typed to the calling activity as the "password" extra with RESULT_OK. The password
 * is not checked here. An empty entry shows an alert and keeps the screen open.
 */
package hk.obvotix.grandproperty;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AdminLogin extends AppCompatActivity {

    @Override
        public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // With no extras the prompt shows empty quotes. An extras bundle without "cbranch" gives
        // null, which concatenation prints as "null".
        String branchName = "";
        if (extras != null)
            branchName = extras.getString("cbranch");

        setContentView(R.layout.adminlogin);

        ((TextView) findViewById(R.id.message)).setText("請輸入「" + branchName + "」密碼");

        // Show the keyboard when the activity opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    /**
     * Click handler for the login button; it reads the field at click time.
     */
    public void loginOnClick(View view) {

        String password = ((EditText) findViewById(R.id.editTextPassword)).getText().toString();

        // Check blank password
        if (password.length() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("管理員登入");
            dialog.setMessage("請輸入密碼");
            dialog.setPositiveButton("確定", null);
            dialog.create().show();
            // Returning here leaves the activity open so the user can try again.
            return;
        }

        Intent i = new Intent();
        Bundle b = new Bundle();

        b.putString("password", password);
        i.putExtras(b);

        // The caller receives the password through onActivityResult; finish must follow so control
        // goes back to it.
        setResult(RESULT_OK, i);
        finish();

    }

}
