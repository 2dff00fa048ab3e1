/*
 * Abstract base whose subclass supplies the UI callbacks. Each public call wraps a REST call in a
 * Request, posts onUIRequestStart and runs the Request on a new thread. The Request turns the
 * answer, or an NVAPIException, into a Runnable that runOnUiThread executes. Login and
 * registration both pass through createToken, which stores the user credential and the S3 session
 * keys before any success callback runs.
 */
package com.melsatra.manager;

import android.app.Activity;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.NVUserCredential;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserTokenRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPICreateUserPasswordResetResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPICreateUserResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPICreateUserTokenResponse;

/**
 * Login, sign-up and password reset. Each request runs on a worker thread; the onUI* callbacks run on
 * the UI thread, onUIRequestStart first, then one success callback or onUIRequestError.
 */
public abstract class NVAccountManager {

	/**
	 * Used both to reach the UI thread and as the context for storing AWS credentials; held for
	 * the manager's whole lifetime.
	 */
	private final Activity activity;

	public NVAccountManager(Activity activity) {
		this.activity = activity;
	}

	public abstract void onUIRequestError(NVAPIException e);

	public abstract void onUIRequestStart();

	public abstract void onUIRegisterScuess(NVRestAPICreateUserResponse res);

	public abstract void onUILoginScuess(NVRestAPICreateUserTokenResponse res);

	public abstract void onUIPasswordChanageScuess();

	public abstract void onUIPasswordGetScuess(NVRestAPICreateUserPasswordResetResponse res);

	/** Asks the server to send a password reset to the user's e-mail. */
	public void getPasswrod(final String username) {
		start(new Request() {
			@Override
			Runnable call() throws NVAPIException {
				// The username alone identifies the account; the answer carries the masked address
				// and the time of the next allowed reset.
				final NVRestAPICreateUserPasswordResetResponse res = NVRestFactory.getRestClient().createUserPasswordReset(username);
				return new Runnable() {
					@Override
					public void run() {
						onUIPasswordGetScuess(res);
					}
				};
			}
		});
	}

	public void login(final String password, final String username) {
		start(new Request() {
			@Override
			Runnable call() throws NVAPIException {
				// createToken saves the credentials before returning, so they are in place when
				// onUILoginScuess runs.
				final NVRestAPICreateUserTokenResponse res = createToken(password, username);
				return new Runnable() {
					@Override
					public void run() {
						onUILoginScuess(res);
					}
				};
			}
		});
	}

	/** Creates the user, then logs in with the new account. */
	public void register(final String password, final String username, final String email) {
		start(new Request() {
			@Override
			Runnable call() throws NVAPIException {
				NVRestAPICreateUserRequest request = new NVRestAPICreateUserRequest();
				request.username = username;
				request.password = password;
				request.email = email;
				final NVRestAPICreateUserResponse res = NVRestFactory.getRestClient().createUser(request);
				// The token answer is discarded here and only its saved credentials matter. If
				// this second call throws, onUIRequestError runs although the account exists, and
				// onUIRegisterScuess does not run.
				createToken(password, username);
				return new Runnable() {
					@Override
					public void run() {
						onUIRegisterScuess(res);
					}
				};
			}
		});
	}

	/** Gets a token and keeps the credential and the S3 session credentials. */
	private NVRestAPICreateUserTokenResponse createToken(String password, String username) throws NVAPIException {
		NVRestAPICreateUserTokenRequest request = new NVRestAPICreateUserTokenRequest();
		request.username = username;
		request.password = password;
		NVRestAPICreateUserTokenResponse res = NVRestFactory.getRestClient().createUserToken(request);
		// Saved before returning, so success callbacks can rely on a stored credential.
		NVRestFactory.getKeyManager().saveUserCredential(new NVUserCredential(res.userID, res.username));
		NVBusinessUtilA.saveAWSCredentialSP(activity, res.accessKeyId, res.secretAccessKey, res.sessionToken);
		return res;
	}

	/**
	 * Start is posted before the thread launches, so it always comes before the result. From the
	 * UI thread runOnUiThread runs it at once; from any other thread it is queued before the
	 * worker can post.
	 */
	private void start(final Request request) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onUIRequestStart();
			}
		});
		new Thread(request).start();
	}

	/** A server call whose result is the UI-thread callback to run. */
	private abstract class Request implements Runnable {
		/**
		 * Returns the success callback; throwing NVAPIException makes run post onUIRequestError
		 * instead.
		 */
		abstract Runnable call() throws NVAPIException;

		@Override
		public void run() {
			Runnable done;
			try {
				done = call();
			} catch (final NVAPIException e) {
				done = new Runnable() {
					@Override
					public void run() {
						onUIRequestError(e);
					}
				};
			}
			// For each call that returns or throws NVAPIException, exactly one callback is posted:
			// the success Runnable or onUIRequestError.
			activity.runOnUiThread(done);
		}
	}
}
