/*
 * Drives one screen that either signs a user in or registers a new account, switching between the
 * two modes on the `register` flag. Field watchers recolour each row's icon as the user types,
 * giving live validity feedback. The submit button re-runs the same checks and only then starts a
 * background task that calls UserFunctions. When that task finishes it either stores the returned
 * user through AccountInfo and closes the screen, or shows a CustomDialog. A third task requests a
 * password reset for the typed email. `refresh()` keeps the visible rows, button labels and
 * keyboard action in step with `register`, so it runs after every mode change.
 */
package com.dalvetec.infinitestudio.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.ui.CircleProgress;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Boolean intent extra read in onCreate; true opens the screen in registration mode.
	 */
	public static final String REGISTER_NEW_USER_KEY = "REGISTER_NEW_USER_KEY";
	CircleProgress progress;
	EditText inputEmail;
	EditText inputName;
	EditText inputPassword;
	EditText inputPasswordConfirm;
	Button btnLogin;
	Button btnLinkToRegister;
	/**
	 * Keys read from the JSON returned by UserFunctions; only KEY_SUCCESS is read in this class.
	 */
	public static String KEY_SUCCESS = "success";
	public static String KEY_ERROR = "error";
	public static String KEY_ERROR_MSG = "error_msg";

	/**
	 * False means log in, true means register. It is set from the intent, flipped by the link
	 * button and forced back to false after an already-registered reply; `refresh()` must follow
	 * each change.
	 */
	private boolean register;
	private ImageView nameImage;
	private ImageView emailImage;
	private ImageView passwordImage;
	private ImageView passwordConfirmImage;
	private View passwordReset;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // Runs before any `Strings.get` call in this activity.
        Strings.init(this);
        setContentView(R.layout.login);
        // The keyboard stays closed when the screen opens, even if a field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        Intent intent = getIntent();
        // Without the extra, `register` keeps its default false, so the screen opens in login
        // mode.
        if(intent != null && intent.hasExtra(REGISTER_NEW_USER_KEY)){
        	register = intent.getBooleanExtra(REGISTER_NEW_USER_KEY, false);
        }
        
        nameImage = (ImageView)findViewById(R.id.name_image);
        // Icons start a neutral grey and only turn blue or red once their field is edited.
        nameImage.setColorFilter(0xffcccccc);
        emailImage = (ImageView)findViewById(R.id.email_image);
        emailImage.setColorFilter(0xffcccccc);
        passwordImage = (ImageView)findViewById(R.id.password_image);
        passwordImage.setColorFilter(0xffcccccc);
        passwordReset = (View)findViewById(R.id.password_reset_button);
        UIManager.setPressAction(passwordReset);
        // Reuses the email field rather than a separate input, so a reset needs a valid address
        // typed into the login form.
        passwordReset.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		// Only shows a toast when offline; validation and the task still follow.
        		checkNetworkOrNotifyUser();
        		String email = inputEmail.getText().toString();
        		if(!isEmailValid(email)){
					Toast.makeText(LoginActivity.this, Strings.get(R.string.alert_valid_email), Toast.LENGTH_SHORT).show();
				} else {
					new ResetPasswordTask().execute(email);
				}
        	}
        });
        inputEmail = (EditText) findViewById(R.id.edit_email);
        inputEmail.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Re-checked after every edit with the same rule that the submit button applies.
				if(isEmailValid(s.toString())){
					emailImage.setColorFilter(Colors.HOLO_BLUE);
				} else {
					emailImage.setColorFilter(Colors.HOLO_RED);
				}
			}
        });
        inputPassword = (EditText) findViewById(R.id.edit_password);
        passwordConfirmImage = (ImageView)findViewById(R.id.password_confirm_image);
        passwordConfirmImage.setColorFilter(0xffcccccc);
        inputName = (EditText) findViewById(R.id.edit_name);
        inputName.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty name counts, including one made only of spaces.
				if(s.toString().length() > 0){
					nameImage.setColorFilter(Colors.HOLO_BLUE);
				} else {
					nameImage.setColorFilter(Colors.HOLO_RED);
				}
			}
        });
        inputPasswordConfirm = (EditText) findViewById(R.id.edit_password_confirm);
        inputPassword.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Blue once the trimmed password reaches 8 characters.
				if(isPasswordValid(s.toString())){
					passwordImage.setColorFilter(Colors.HOLO_BLUE);
				} else {
					passwordImage.setColorFilter(Colors.HOLO_RED);
				}
			}
        });
        inputPassword.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// In login mode the password is the last field, so the keyboard's Done submits. In
				// register mode `refresh()` sets IME_NULL here, and the confirm field handles
				// submission instead.
				if(!register && actionId == EditorInfo.IME_ACTION_DONE){
					btnLogin.performClick();
					return true;
				}
				return false;
			}
        });
        inputPasswordConfirm.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Exact, case-sensitive match against the current password. Only edits to this
				// field re-run the check; later edits to the password field recolour only its own
				// icon.
				if(s.toString().compareTo(inputPassword.getText().toString()) == 0){
					passwordConfirmImage.setColorFilter(Colors.HOLO_BLUE);
				} else {
					passwordConfirmImage.setColorFilter(Colors.HOLO_RED);
				}
			}
        });
        inputPasswordConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Mirror of the password-field rule: Done submits only in register mode.
				if(register && actionId == EditorInfo.IME_ACTION_DONE){
                	btnLogin.performClick();
                    return true;
                }
				return false;
			}
        });
        
        progress = (CircleProgress)findViewById(R.id.login_progress);
        progress.setColor(Colors.HOLO_BLUE);
        
        btnLogin = (Button) findViewById(R.id.login_button);
        // MULTIPLY tints the button's existing background drawable blue while keeping its shading.
        btnLogin.getBackground().setColorFilter(getResources().getColor(R.color.holo_blue), PorterDuff.Mode.MULTIPLY);
        btnLinkToRegister = (Button) findViewById(R.id.btnLinkToRegisterScreen);
        UIManager.setPressAction(btnLinkToRegister);
        
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
            	checkNetworkOrNotifyUser();
            	// Checks run in order (name, email, password, confirm), and the first failure
            	// shows its toast and stops. A request is sent only when all of them pass.
            	if(register){
            		String name = inputName.getText().toString();
            		if(name.length() > 0){
        				String email = inputEmail.getText().toString();
        				if(!isEmailValid(email)){
        					Toast.makeText(LoginActivity.this, Strings.get(R.string.alert_valid_email), Toast.LENGTH_SHORT).show();
        				} else {
        					String password = inputPassword.getText().toString();
        					if(!isPasswordValid(password)){
        						Toast.makeText(LoginActivity.this, getPasswordRequirementsString(), Toast.LENGTH_SHORT).show();
        					} else {
        						String confirm = inputPasswordConfirm.getText().toString();
        						if(password.compareTo(confirm) != 0){
        							Toast.makeText(LoginActivity.this, Strings.get(R.string.alert_password_mismatch), Toast.LENGTH_SHORT).show();
        						} else {
        							// The button is hidden while the request runs, so it cannot be
        							// pressed twice; the task's onPostExecute shows it again.
        							btnLogin.setVisibility(View.GONE);
                					progress.setVisibility(View.VISIBLE);
                					new RegisterTask().execute(name, email, password);
        						}
        					}
        				}
        			} else {
        				Toast.makeText(LoginActivity.this, Strings.get(R.string.alert_enter_name), Toast.LENGTH_SHORT).show();
        			}
            	} else {
		           // Login checks only email and password; the name and confirm rows are hidden in
		           // this mode.
		           String email = inputEmail.getText().toString();
                   if(!isEmailValid(email)){
					    Toast.makeText(LoginActivity.this, Strings.get(R.string.alert_valid_email), Toast.LENGTH_SHORT).show();
                   } else {
                	   String password = inputPassword.getText().toString();
                	   if(!isPasswordValid(password)){
                		   Toast.makeText(LoginActivity.this, getPasswordRequirementsString(), Toast.LENGTH_SHORT).show();
                	   } else {
                		   btnLogin.setVisibility(View.GONE);
           					progress.setVisibility(View.VISIBLE);
           					new LoginTask().execute(email, password);
                	   }
                   }
            	}
            }
        });
        btnLinkToRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
    			// Flipping the mode without `refresh()` would leave the wrong rows and labels on
    			// screen.
    			register = !register;
    			inputName.requestFocus();
    			refresh();
            }
        });
        // Applies the mode taken from the intent before the user sees the form.
        refresh();
    }
	
	/**
	 * Views are looked up on each call rather than cached. Register mode shows the name and
	 * confirm rows and hides password reset; login mode does the reverse.
	 */
	private void refresh(){
		View nameSeparator = (View)findViewById(R.id.name_separator);
		View passwordConfirmSeparator = (View)findViewById(R.id.password_confirm_separator);
		View name = (View)findViewById(R.id.name_row);
		View passwordConfirm = (View)findViewById(R.id.password_confirm_row);
		if(register){
			nameSeparator.setVisibility(View.VISIBLE);
        	passwordConfirmSeparator.setVisibility(View.VISIBLE);
        	name.setVisibility(View.VISIBLE);
        	passwordConfirm.setVisibility(View.VISIBLE);
			btnLinkToRegister.setText(Strings.get(R.string.prompt_existing_user));
			btnLogin.setText(Strings.get(R.string.register));
			passwordReset.setVisibility(View.GONE);
			// Removes Done from the password keyboard in register mode so the user moves on to the
			// confirm field.
			inputPassword.setImeOptions(EditorInfo.IME_NULL);
		} else {
			nameSeparator.setVisibility(View.GONE);
        	passwordConfirmSeparator.setVisibility(View.GONE);
        	name.setVisibility(View.GONE);
        	passwordConfirm.setVisibility(View.GONE);
			btnLinkToRegister.setText(Strings.get(R.string.prompt_new_user));
			btnLogin.setText(Strings.get(R.string.log_in));
			passwordReset.setVisibility(View.VISIBLE);
			inputPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
	}
	
	public static boolean isEmailValid(String email) {
		Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
	
	public static boolean isPasswordValid(String password){
		boolean isValid = true;
		
		// Leading and trailing spaces are not counted: "  abc1234  " trims to 7 characters and
		// fails, while "abcd1234" passes at exactly 8.
		String noWhiteSpace = password.trim();
		
		if(noWhiteSpace.length() < 8){
			isValid = false;
		}
		
		return isValid;
	}
	
	public static String getPasswordRequirementsString(){
		String passwordRequrementString = Strings.get(R.string.alert_valid_password);
		return passwordRequrementString;
	}
	
	/**
	 * Runs the reset call off the main thread and passes the email through to onPostExecute
	 * alongside the server reply.
	 */
	public class ResetPasswordTask extends AsyncTask<String, Void, Object[]>{

		UserFunctions userFunction;
		
		public ResetPasswordTask(){
			userFunction = new UserFunctions();
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected Object[] doInBackground(String... args){
			String email = args[0];
			JSONObject result = userFunction.resetPassword(email);
			// Slot 0 holds the reply and slot 1 the email shown in the confirmation dialog.
			return new Object[]{result, email};
		}
		
		@Override
		protected void onPostExecute(Object[] args){
			super.onPostExecute(args);
			// The dialog only opens if the activity is still alive and a network is present when
			// the call returns. The server reply in args[0] does not affect whether it is shown.
			if(!LoginActivity.this.isFinishing() && !LoginActivity.this.isDestroyed() && isNetworkAvailable()){
				CustomDialog dialog = new CustomDialog(LoginActivity.this);
				dialog.show();
				dialog.setMessage(Strings.get(R.string.alert_email_directions) + ": " + args[1]);
				dialog.setPositiveButton(Strings.get(R.string.ok), new View.OnClickListener() {
                    public void onClick(View view) {
                    }
                });
			}
		}
		
	}
	
	/**
	 * Sends the name, email and password supplied by the submit button in that order, and on
	 * success replaces the stored account with the new user.
	 */
	public class RegisterTask extends AsyncTask<String, Void, JSONObject>{
		
		UserFunctions userFunction;
		private String password = null;
		
		public RegisterTask(){
			userFunction = new UserFunctions();
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected JSONObject doInBackground(String... args){
			String name = args[0];
			String email = args[1];
			// Kept in a field so onPostExecute can pass it to AccountInfo. AsyncTask makes the
			// value written in doInBackground visible there.
			password = args[2];
			JSONObject json = userFunction.registerUser(name, email, password);
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject json){
			super.onPostExecute(json);
			try {
				// getString throws JSONException when "success" is absent. That exception is
				// caught below, leaving the screen open with the button restored.
				if (json.getString(KEY_SUCCESS) != null) {
					String res = json.getString(KEY_SUCCESS);
					// "1" means registered; any other integer value is treated as an existing
					// account.
					if(Integer.parseInt(res) == 1){
						AccountInfo accountInfo = new AccountInfo(getApplicationContext());
						JSONObject json_user = json.getJSONObject("user");
						// logout runs before populate, so the new user's data is applied to a
						// logged-out account.
						accountInfo.logout();
						accountInfo.populate(password, json_user);
						LoginActivity.this.finish();
					} else {
						if(!LoginActivity.this.isFinishing() && !LoginActivity.this.isDestroyed()){
							CustomDialog dialog = new CustomDialog(LoginActivity.this);
							dialog.show();
							dialog.setMessage(Strings.get(R.string.alert_already_registered));
							dialog.setPositiveButton(Strings.get(R.string.ok), new View.OnClickListener() {
		                        public void onClick(View view) {
		                        	// Switches the form to login mode so the user can sign in with
		                        	// the existing account.
		                        	register = false;
		                			inputName.requestFocus();
		                			refresh();
		                        }
		                    });
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs after both outcomes and after a caught JSONException, restoring the button that
			// was hidden at submit.
			btnLogin.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Same flow as RegisterTask with email and password only. A non-1 result shows the
	 * incorrect-login dialog, and the mode stays as it was.
	 */
	public class LoginTask extends AsyncTask<String, Void, JSONObject>{
		
		UserFunctions userFunction;
		private String password = null;
		
		public LoginTask(){
			userFunction = new UserFunctions();
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected JSONObject doInBackground(String... args){
			String email = args[0];
			password = args[1];
			JSONObject json = userFunction.loginUser(email, password);
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject json){
			super.onPostExecute(json);
			try {
				if (json.getString(KEY_SUCCESS) != null) {
					String res = json.getString(KEY_SUCCESS);
					// Success replaces the stored account and closes the screen; the parse and
					// error paths match RegisterTask.
					if(Integer.parseInt(res) == 1){
						AccountInfo accountInfo = new AccountInfo(getApplicationContext());
						JSONObject json_user = json.getJSONObject("user");
						accountInfo.logout();
						accountInfo.populate(password, json_user);
						LoginActivity.this.finish();
					} else {
						if(!LoginActivity.this.isFinishing() && !LoginActivity.this.isDestroyed()){
							CustomDialog dialog = new CustomDialog(LoginActivity.this);
							dialog.show();
							dialog.setMessage(Strings.get(R.string.alert_incorrect_login));
							dialog.setPositiveButton(Strings.get(R.string.ok), new View.OnClickListener() {
		                        public void onClick(View view) {
		                        }
		                    });
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			btnLogin.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Advisory only: it returns nothing to the caller, which goes on regardless.
	 */
	private void checkNetworkOrNotifyUser() {
        if (!isNetworkAvailable()) {
            Toast.makeText(this, Strings.get(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }
	
	private boolean isNetworkAvailable() {
		boolean networkAvailable = true;
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(LoginActivity.this.CONNECTIVITY_SERVICE);
        // No active network, or one that exists but is not connected, both count as unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
        	networkAvailable = false;	
        }
        return networkAvailable;
    }
	
}
