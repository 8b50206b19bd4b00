package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the cloud services' sign-in pages (Dropbox, Evernote, Google Drive; Box's screens extend it):
 * the button signs in with a new token; backing out leaves RESULT_CANCELED.
 */
public class SignInActivity extends Activity {
	public static final String EXTRA_SERVICE = "service", EXTRA_TOKEN = "token";
	private static final Map<String, String> signedIn = new HashMap<String, String>();

	public static Intent intent(Context context, String service) {
		return new Intent(context, SignInActivity.class).putExtra(EXTRA_SERVICE, service);
	}

	/** The token of the service's last sign-in, given once, for a caller that waits for its next resume. */
	public static synchronized String take(String service) {
		return signedIn.remove(service);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button button = new Button(this);
		button.setId(android.R.id.button1);
		button.setText(label());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, result());
				finish();
			}
		});
		setContentView(button);
	}

	protected String label() {
		return "Sign in to " + getIntent().getStringExtra(EXTRA_SERVICE);
	}

	protected Intent result() {
		String token = Cloud.token();
		synchronized (SignInActivity.class) {
			signedIn.put(getIntent().getStringExtra(EXTRA_SERVICE), token);
		}
		return new Intent().putExtra(EXTRA_TOKEN, token);
	}
}
