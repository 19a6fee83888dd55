/*
 * Login screen that checks email and password through LoginPresenter and passes them to
 * presenter.login when both are valid and the network is available. The LoginView callbacks
 * implemented here handle the outcome: showLoginSuccess opens PatientInfoActivity and finishes,
 * showErrorMessage shows a snackbar, and hideLoading restores the form. The presenter's validate
 * methods return 0 for valid input, and any other value is used as a string resource for the field
 * error. A WebView below the form loads an info page and hands every link it opens to an outside
 * viewer.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.utils.NetworkUtils;
import com.lantavio.webcardio.presenter.LoginPresenter;
import com.lantavio.webcardio.presenter.impl.LoginPresenterImpl;
import com.lantavio.webcardio.ui.activity.BaseActivity;
import com.lantavio.webcardio.view.LoginView;

/**
 * Login Activity, this screen allows customer to log into application.
 */
public class LoginActivity extends BaseActivity implements LoginView {

    /**
     * The presenter is created before the layout and the text watchers, which call its validate
     * methods on every edit.
     */
    private LoginPresenter presenter;
    private TextInputLayout emailInputLayout;
    private TextInputLayout passwordInputLayout;
    private EditText emailEditText;
    private EditText passwordEditText;
    private View inputLayout;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The action bar is hidden before the layout is set, so the screen has no title bar.
        getSupportActionBar().hide();
        presenter = new LoginPresenterImpl();
        setContentView( R.layout.activity_login_activtiy );

        progressBar = (ProgressBar) findViewById( R.id.loginprogress );
        inputLayout = findViewById( R.id.input_layout );
        emailInputLayout = (TextInputLayout) findViewById( R.id.input_layout_email );
        passwordInputLayout = (TextInputLayout) findViewById( R.id.input_layout_password );
        passwordEditText = (EditText) findViewById( R.id.password );
        passwordEditText.addTextChangedListener( new WBCTextWatcher( passwordEditText ) );
        emailEditText = (EditText) findViewById( R.id.email );
        emailEditText.addTextChangedListener( new WBCTextWatcher( emailEditText ) );

        // The typeface is built from the assets folder on each creation and is applied only to the
        // assist text view.
        Typeface segoeUi = Typeface.createFromAsset( getAssets(), "Segoe-ui-Regular.ttf" );
        TextView assistText = (TextView) findViewById(R.id.tvassist);
        assistText.setTypeface(segoeUi);

        findViewById( R.id.loginButton ).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                attemptLogin();

            }

        } );
        // Registers this activity as the presenter's LoginView. The only presenter.login call is
        // in attemptLogin, which is reached from user input.
        presenter.setView( this );


        emailEditText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                if ( !hasFocus ) {
                    // An empty email on focus loss also turns off the floating hint. The field is
                    // then validated so its error appears.
                    if(TextUtils.isEmpty(emailEditText.getText().toString())){
                        emailInputLayout.setHintEnabled( false );

                    }
                    validateField( emailEditText, emailEditText.getText().toString() );
                }
            }
        } );

        passwordEditText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                if ( !hasFocus ) {
                    validateField( passwordEditText, passwordEditText.getText().toString() );
                }
            }
        } );

        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Prints every key code to standard output, including key-up events.
                System.out.println("keycode"+keyCode);
                // Only key-down submits, so one Enter press (down then up) attempts login once.
                // Returning true consumes the event so the field does not also handle Enter.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            attemptLogin();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        webView = (WebView) findViewById( R.id.text_view );
        webView.setBackgroundColor( Color.TRANSPARENT );
        // JavaScript and DOM storage are switched on together, and only when JavaScript is off.
        if ( !webView.getSettings().getJavaScriptEnabled() ) {
            webView.getSettings().setJavaScriptEnabled( true );
            webView.getSettings().setDomStorageEnabled( true );
        }
        webView.loadUrl(getString(R.string.uri_web_cardio_info_page));
        // Returning true from shouldOverrideUrlLoading keeps the WebView from navigating, so each
        // link the page opens is sent to an ACTION_VIEW intent instead.
        webView.setWebViewClient( new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
        } );
    }

    /**
     * validate user input field. if its not proper, stop further execution. Call Login api if both email and
     * password field have correct inputs
     */
    final void attemptLogin() {

        // Both fields are validated before their results are combined, so both errors show at
        // once. For example, an empty email with a valid password sets the email error, clears the
        // password error and skips login.
        boolean isEmailValid = validateField( emailEditText, emailEditText.getText().toString() );
        boolean isPasswordValid = validateField( passwordEditText, passwordEditText.getText().toString() );

        if ( isEmailValid && isPasswordValid ) {
            // The form is hidden before the network check; the offline path brings it back through
            // hideLoading.
            inputLayout.setVisibility( View.INVISIBLE );
            progressBar.setVisibility( View.VISIBLE );
            hideKeyboard();

            if (  NetworkUtils.isNetworkAvailable( this ) ) {
                presenter.login( emailEditText.getText().toString(), passwordEditText.getText().toString() );
            }else{
                showSnackbar(getString(R.string.msg_verify_network_connectivity));
                hideLoading();
            }


        }else{
            // Invalid input only hides the keyboard through the password field; the form stays
            // visible with its errors.
            super.hideSoftKeyboard( passwordEditText );
        }
    }

    /**
     * Goes to Basic patient information screen if login is success
     *
     */
    @Override
    public final void showLoginSuccess() {
        Intent intent = new Intent( LoginActivity.this, PatientInfoActivity.class );
        startActivity( intent );
        overridePendingTransition( R.anim.left_right_in, R.anim.left_right_out );
        // Finishing after the start removes the login screen from the back stack.
        finish();
    }

	/**
	 * show error snackbar if any error found.
	 * @param errorMessage error message to show in snack bar.
     */
    @Override
    public final void showErrorMessage( String errorMessage ) {
        showSnackbar( errorMessage );
    }

    /**
     * This function is to hide progress
     */
    @Override
    public final void hideLoading() {
            // Reverses attemptLogin's change: the form becomes visible again and the progress bar
            // is removed from the layout with GONE.
            inputLayout.setVisibility( View.VISIBLE );
            progressBar.setVisibility( View.GONE );
    }

	/**
	 * Gets application context
	 */
    @Override
    public final Context getContext() {
        // Returns the application context rather than this activity.
        return getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        super.launchPermissionDispatcher();
    }

    /**
     * Returns false and sets the layout error when the presenter returns a nonzero code; otherwise
     * it clears that error and returns true. A view other than the email or password field returns
     * true unchecked.
     */
    private boolean validateField( View view, String fieldContent ) {
        int validCode = 0;
        switch ( view.getId() ) {
            case R.id.email:
                // A nonzero code is passed to getString, so it must be a string resource id.
                validCode = presenter.validateEmail( fieldContent );
                if ( validCode != 0 ) {
                    emailInputLayout.setError( getString( validCode ) );
                    return false;
                } else {
                    emailInputLayout.setError( null );
                }
                break;
            case R.id.password:
                validCode = presenter.validatePassword( fieldContent );
                if ( validCode != 0 ) {
                    passwordInputLayout.setError( getString( validCode ) );
                    return false;
                } else {
                    passwordInputLayout.setError( null );
                }
                break;
        }
        return true;
    }

    /**
     * Clears a field's error on every edit and shows the floating hint only while the field has
     * text. Errors come back only on focus loss or a login attempt.
     */
    private class WBCTextWatcher implements TextWatcher {

        /**
         * The watched field, whose id picks the branch in afterTextChanged.
         */
        private View view;

        private WBCTextWatcher( View view ) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

        }

        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count ) {

        }

        @Override
        public void afterTextChanged( Editable s ) {
            switch ( view.getId() ) {
                case R.id.email:
                    emailInputLayout.setError( null );
                    if ( presenter.validateEmail( s.toString() ) == 0 ) {
                        emailInputLayout.setError( null );
                    }
                    // An emptied field turns its hint off, and typing again turns it back on.
                    if( TextUtils.isEmpty( emailEditText.getText().toString() ) ){
                        emailInputLayout.setHintEnabled( false );
                    }else {
                        emailInputLayout.setHintEnabled( true );
                    }
                    break;
                case R.id.password:
                    passwordInputLayout.setError( null );
                    if ( presenter.validatePassword( s.toString() ) == 0 ) {
                        passwordInputLayout.setError( null );
                    }
                    if( TextUtils.isEmpty( passwordEditText.getText().toString() ) ){
                        passwordInputLayout.setHintEnabled( false );
                    }else {
                        passwordInputLayout.setHintEnabled( true );
                    }
                    break;
            }
        }
    }
}
