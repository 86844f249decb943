package com.galtetia.premium;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.galtetia.premium.content.AccountHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;

/**
 * The native landing. It is the web landing's screen (the same layouts chosen by the isSimple and
 * isFbOnly extras, the same slides), with the buttons leading to the native account screens:
 * login to LoginActivity, sign-up to SignupActivity and Facebook to AccountHelper's Facebook
 * login. After a login AccountHelper opens the next screen itself.
 */
public class LandingActivity extends com.galtetia.webapp.LandingActivity implements AccountHelper.AccountHelperDelegate {

    private View.OnClickListener mBtnListener = new BtnListener();

    class BtnListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnFbLogin:
                case R.id.login_button:
                    AccountHelper helper = AccountHelper.SharedHelper(LandingActivity.this);
                    helper.setDelegate(LandingActivity.this, LandingActivity.this);
                    helper.doLoginWithFacebook();
                    break;
                case R.id.btnNormalLogin:
                    startActivity(new Intent(LandingActivity.this, LoginActivity.class));
                    break;
                case R.id.btnSignup:
                case R.id.register_button:
                    startActivity(new Intent(LandingActivity.this, SignupActivity.class));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The web landing has set its own listener on whichever buttons the chosen layout has;
        // these replace it.
        int[] buttonIds = {R.id.btnFbLogin, R.id.btnNormalLogin, R.id.btnSignup, R.id.login_button, R.id.register_button};
        for (int id : buttonIds) {
            Button button = (Button) findViewById(id);
            if (button != null) {
                button.setOnClickListener(mBtnListener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "LandingActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_login) {
            startActivity(new Intent(this, LoginActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AccountHelper.APPLE_REQUEST_CODE) {
            AccountHelper.SharedHelper(this).onAppleActivityResult(requestCode, resultCode, data);
        } else {
            AccountHelper.SharedHelper(this).onFacebookActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppGlobal.closeApp(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // AccountHelper.AccountHelperDelegate
    @Override
    public void didLoginSuccess(AccountHelper helper) {
        // AccountHelper starts the next screen right after this call.
        finish();
    }

    @Override
    public void didLoginFailure(AccountHelper helper) {
        // AccountHelper has already shown what went wrong; the landing stays for another try.
    }
}
