/*
 * Second registration form: it checks the entered fields in a fixed order, sends them to the
 * server on a background thread and reacts to the reply. It extends Login, overriding its onCreate
 * hooks to build this form on the UI thread. It fills the inherited username, password and userId
 * fields and calls configure1 on success. Each error shows an alert and moves focus to the field
 * at fault.
 */
package com.selriria.library.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selriria.R;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.StartupDataParser;

public class Register2 extends Login {
  private static final String TAG = Register.class.toString();
  /**
   * The last application code sent, quoted in the invalid-code message.
   */
  String code;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void myOnCreate() {
    // The layout is built through a runnable posted to the UI thread, so it runs there whichever
    // thread calls this hook.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Register2.this.myOnCreate_();
      }
    });
  }

  @Override
  protected void myOnCreate_() {
        setContentView(R.layout.register2);
        Button button = (Button) findViewById(R.id.next);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	  // Registration starts only once every check in valid passes.
        	  if (valid()) {
        		  registerTask();
        	  }
          }
        });
        
        // The application code is only asked for when no app id is built in
        if (!this.getString(R.string.user_app_id).equals("-1")) {
            findViewById(R.id.code_txt).setVisibility(View.GONE);  
            findViewById(R.id.code).setVisibility(View.GONE);
        }
  }

  /**
   * Checks the application code, username, password, password repeat, name and email in that
   * order, and stops at the first failure with an alert and focus on that field. The code check
   * passes when the app id resource is not "-1" or the code is not blank. Fields count as blank
   * when empty after trimming, but the repeat must equal the password exactly, so "abc" against
   * "abc " fails. Phone and notify are not checked.
   */
  private boolean valid() {
	  boolean ret = true;
	  
	  EditText codeEdit = ((EditText)findViewById(R.id.code));	  
	  String code = codeEdit.getText().toString();
	  if (!this.getString(R.string.user_app_id).equals("-1") ||
		  (code != null && !code.trim().equals(""))) {
          EditText editText = ((EditText)findViewById(R.id.username));	  
          String field = editText.getText().toString();
          if (field != null && !field.trim().equals("")) {
        	  editText = ((EditText)findViewById(R.id.password));	  
        	  field = editText.getText().toString();
        	  String pwd = field;
        	  if (field != null && !field.trim().equals("")) {
        		  EditText pwdEdit = ((EditText)findViewById(R.id.password2));	  
        		  field = pwdEdit.getText().toString();
        		  if (field != null && field.equals(pwd)) {
            		  editText = ((EditText)findViewById(R.id.name));	  
            		  field = editText.getText().toString();
            		  if (field != null && !field.trim().equals("")) {
                		  editText = ((EditText)findViewById(R.id.email_address));	  
                		  field = editText.getText().toString();
                		  if (field != null && !field.trim().equals("")) {
                			  // An address passes with any "@" and no spaces, so "a@b" is accepted
                			  // and "a b@c" is not.
                			  if (!field.contains("@") || field.contains(" ")) {
                				  alert("Invalid email address");
                				  editText.requestFocus();
                				  ret = false;
                			  }
                		  } else {
                			  alert("Email address is required.");
                			  editText.requestFocus();
                			  ret = false;
                		  }                		  
            		  }
            		  else {
            			  alert("Name is required.");
        				  editText.requestFocus();
        				  ret = false;
            		  }
        		  } else {
        			  alert("Password does not match.");
      				  pwdEdit.requestFocus();
      				ret = false;
        		  }
        	  } else {
        		  alert("Password is required.");
  				  editText.requestFocus();
  				ret = false;
        	  }
          } else {
        	  alert("Username is required."); 
			  editText.requestFocus();
			ret = false;
          }
	  } else {
		  alert("Application code is required.");
		  codeEdit.requestFocus();
		  ret = false;    		  
	  }
	  
	  return ret;
  }
  
  /**
   * Shows a progress dialog, then reads the form and calls StartupDataParser.register2 on a worker
   * thread so the network call runs off the UI thread.
   */
  private void registerTask() {
    DialogUtility.showProgressDialog(this, "Register", "Registering new user", "Cancel");
    Thread t = new Thread() {
      @Override
      public void run() {
        Register2.this.code = ((EditText)findViewById(R.id.code)).getText().toString();
        Register2.this.username = ((EditText)findViewById(R.id.username)).getText().toString();
        String pwd = ((EditText)findViewById(R.id.password)).getText().toString();
        Register2.this.password = pwd;
        String name = ((EditText)findViewById(R.id.name)).getText().toString();
        String email = ((EditText)findViewById(R.id.email_address)).getText().toString();
        String phone = ((EditText)findViewById(R.id.phone_number)).getText().toString();
        boolean notify = ((CheckBox)findViewById(R.id.notify)).isChecked();
        String response = new StartupDataParser().register2(Register2.this, Register2.this.code, Register2.this.username, pwd, name, email, phone, notify);
 
        String alertText = null;

        // The dialog is hidden before the reply is examined, whatever the outcome.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
              DialogUtility.hideProgressDialog(Register2.this);
         }
       });
        
	    // A null reply means no answer came back; otherwise the markers are tested in this order,
	    // so a reply holding two of them takes the first match.
	    if (response == null) {
	      alertText = "No connectivity.";
	    } else {
	      if (response.contains("<invalidCode/>")) {
	        requestFocus(R.id.code);
	        alertText = "Application code \"" + Register2.this.code + "\" is invalid.";
	      } else if (response.contains("<nameInUse/>")) {
	        requestFocus(R.id.username);
	        alertText = "Username \"" + Register2.this.username + "\" is already taken.";
	      } else if (response.contains("<success>")) {
	        // Strip the surrounding <success> and </success> tags to get the id
	        Register2.this.userId = response.substring(9, response.length() - 10);
	        Log.i(TAG, Register2.this.userId);
	        // alertText stays null on this path, so no alert follows the call to the inherited
	        // configure1.
	        Register2.this.configure1(Register2.this);
	      } else {
	        alertText = "Registration failed.";
	      }
	    } 
        // Copied to a final local so the UI-thread runnable can capture it.
        final String message = alertText;
        if (message != null) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              alert(message);
            }
          });
        }
      }
    };
    t.start();
  }
  

  
  // views are touched on the UI thread only
  private void requestFocus(final int id) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        findViewById(id).requestFocus();
      }
    });
  }

  /**
   * A modal alert whose single Ok button only dismisses it; it must run on the UI thread, which is
   * why registerTask posts it there.
   */
  private void alert(String message) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();	  
  }
}
