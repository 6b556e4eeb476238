/*
 * Connects the Cocos2d-x native side to the Facebook Android SDK for login, logout and photo
 * posting. The public static calls wrap each request in a Message for a Handler built in init, so
 * init must run first; the handler opens or closes the active Session or starts a publish. Session
 * state changes come back through _callback into onSessionStateChange. Outcomes are posted to the
 * GL thread as FacebookJNI callbacks carrying FACEBOOK_RESULT codes. A photo post that still lacks
 * publish permission is kept in _pendingAction, with its file name and caption in static fields,
 * and retried when the session reports a token update.
 */
package com.quadeno.lib.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.FacebookDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookController {
	
	/**
	 * Bundle key under which onSaveInstanceState stores the pending action's enum name and init
	 * reads it back.
	 */
	private static final String PENDING_ACTION_BUNDLE_KEY = "PendingAction";
	
	/**
	 * Result codes passed as the first argument of FacebookJNI.onFacebookCallback; POST_PHOTO is
	 * also passed as the third argument of a failure to say which request failed.
	 */
	public static final int FACEBOOK_RESULT_FAIL = -1;
	public static final int FACEBOOK_RESULT_LOGIN = 1;
	public static final int FACEBOOK_RESULT_LOGOUT = 2;
	public static final int FACEBOOK_RESULT_INFO = 3;
	public static final int FACEBOOK_RESULT_FRIENDS = 4;
	public static final int FACEBOOK_RESULT_FEED = 5;
	public static final int FACEBOOK_RESULT_POST_PHOTO = 6;
	
	/**
	 * Values of Message.what understood by the handler; MESSAGE_POST_PHOTO shares the value 6 with
	 * FACEBOOK_RESULT_POST_PHOTO.
	 */
	public static final int MESSAGE_LOGIN = 1;
	public static final int MESSAGE_LOGOUT = 2;
	public static final int MESSAGE_POST_PHOTO = 6;
	
	/**
	 * Work waiting for a permission grant; only POST_PHOTO leads to a request in
	 * handlePendingAction.
	 */
	private enum PendingAction {
		NONE,
		POST_PHOTO,
		POST_STATUS_UPDATE
	}
	
	private static Activity _handleActivity;
	private static Cocos2dxHelper.Cocos2dxHelperListener _handleListener;
	/**
	 * Set once in init from the SDK's share dialog check and later passed to performPublish as
	 * allowNoSession.
	 */
	private static boolean _canPresentShareDialogWithPhotos;
	
	/**
	 * Survives activity recreation through onSaveInstanceState and init; it is reset to NONE
	 * before a pending action runs and whenever a session callback carries an exception.
	 */
	private static PendingAction _pendingAction = PendingAction.NONE;
	/**
	 * Photo path and caption of the latest postPhoto call, read later when the upload actually
	 * runs, so a second call before then replaces both.
	 */
	private static String _postFileName = "";
	private static String _postMessage  = "";
	/**
	 * Created in init on the thread that calls it, so all queued login, logout and post work runs
	 * on that thread's looper.
	 */
	private static Handler _handler;
	
	private static final List<String> PERMISSIONS_PUBLISH = Arrays.asList("publish_actions");
	private static final List<String> PERMISSIONS_READ = Arrays.asList("email", "user_friends");
	
	/**
	 * One status callback registered with every open request, forwarding to onSessionStateChange.
	 */
	private static Session.StatusCallback _callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
    };
	
	/**
	 * Tracks onResume and onPause; session changes that arrive while this is false are dropped
	 * without any native callback.
	 */
	private static boolean _isResumed = false;
	
	public static void init(Activity context,
			Cocos2dxHelper.Cocos2dxHelperListener pCocos2dxHelperListener,
			Bundle savedInstanceState) {
		_handleActivity = context;
		_handleListener = pCocos2dxHelperListener;
		
		_canPresentShareDialogWithPhotos = FacebookDialog.canPresentShareDialog(
				_handleActivity,
				FacebookDialog.ShareDialogFeature.PHOTOS);
		
		// If a session is already open at startup, the native side gets the login token at once
		// instead of waiting for a state change.
		Session currentSession = Session.getActiveSession();
		if (currentSession != null && currentSession.isOpened()) {
			String token = currentSession.getAccessToken();
			_handleListener.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					FacebookJNI.onFacebookCallback(FACEBOOK_RESULT_LOGIN, token);
				}
			});
		}
		
		// Restores the enum name written by onSaveInstanceState, so a photo post waiting on
		// permissions survives activity recreation.
		if (savedInstanceState != null) {
			String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
			_pendingAction = PendingAction.valueOf(name);
		}
		
		_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	switch (msg.what) {
            		case MESSAGE_LOGIN:
            			{
	                        // The session captured when login() queued the message; a missing or
	                        // closed one is replaced with a fresh session built for this activity
	                        // and made active.
	                        Session currentSession = (Session)msg.obj;
	                        if (currentSession == null || currentSession.getState().isClosed()) {
	                        	  currentSession = new Session.Builder(context).build();
	                              Session.setActiveSession(currentSession);
	                        }
	                        
	                        // A freshly built session is neither opened nor closed, so it is
	                        // opened here with the read permissions; otherwise openActiveSession
	                        // opens or reuses the active session and may show the login UI.
	                        if (!currentSession.isOpened() && !currentSession.isClosed()) {
	                            currentSession.openForRead(new Session.OpenRequest(_handleActivity)
	                                    .setPermissions(PERMISSIONS_READ)
	                                    .setCallback(_callback));
	                        } else {
	                        	Session.openActiveSession(_handleActivity, true, PERMISSIONS_READ, _callback);
	                        }
            			}
	                    	break;
	                    	
            		case MESSAGE_LOGOUT:
            			{
	                            Session currentSession = (Session)msg.obj;
	                            // Only an opened session is closed; the resulting closed state
	                            // reaches onSessionStateChange, which reports LOGOUT.
	                            if (currentSession != null && currentSession.isOpened()) {
	                            	currentSession.closeAndClearTokenInformation();
	                            }
            			}
	                    	break;
	                    	
            		case MESSAGE_POST_PHOTO:
            			// Whether the share dialog can show photos decides if the post is still
            			// attempted when no usable session exists.
            			performPublish(PendingAction.POST_PHOTO, _canPresentShareDialogWithPhotos);
            			break;
	                    	
            		default:
            			break;
            	}
            }
      	};
	}
	
	public static void onResume() {
		_isResumed = true;
		// Reports an app activation to the SDK's event logger each time the activity resumes.
		AppEventsLogger.activateApp(_handleActivity);
	}
	
	public static void onPause() {
		_isResumed = false;
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("FacebookController", "onActivityResult requestCode " + requestCode);
		Session session = Session.getActiveSession();
		// Hands the login or permission activity result to the active session so it can finish
		// opening and fire _callback.
		if (session != null) {
			session.onActivityResult(_handleActivity, requestCode, resultCode, data);
		}
	}
	
	public static void onDestroy() {
	}
	
	public static void onSaveInstanceState(Bundle outState) {
		outState.putString(PENDING_ACTION_BUNDLE_KEY, _pendingAction.name());
	}
	
	private static void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (_isResumed && session != null) {
			Log.d("FacebookController", "SessionStatusCallback state " + state + " ex " + exception);
			// An exception wins over the state: the pending action is dropped and the failure
			// reported with -1 as the third argument.
			if (exception != null) {
				String error = exception.getMessage();
    			_pendingAction = PendingAction.NONE;
    			
				_handleListener.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						FacebookJNI.onFacebookCallback(FACEBOOK_RESULT_FAIL, error, -1);
					}
				});
			} else if (state.isOpened()) {
				// logged in
				if (state == SessionState.OPENED_TOKEN_UPDATED) {
					handlePendingAction();
				} else {
					String token = session.getAccessToken();
					Log.d("FacebookController", "onSessionStateChange open2 " + token);
					_handleListener.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							FacebookJNI.onFacebookCallback(FACEBOOK_RESULT_LOGIN, token);
						}
					});
				}
			} else if (state.isClosed()) {
				Log.d("FacebookController", "onSessionStateChange close");
				_handleListener.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						FacebookJNI.onFacebookCallback(FACEBOOK_RESULT_LOGOUT, "");
					}
				});
			}
		} 
	}
	
	public static void login() {
	    Message msg = new Message ();
	    msg.what = MESSAGE_LOGIN;
	    // The active session at call time rides along in msg.obj for the handler to inspect.
	    msg.obj = Session.getActiveSession();
	    _handler.sendMessage(msg);
	}
	
	public static void logout() {
	    Message msg = new Message ();
	    msg.what = MESSAGE_LOGOUT;
	    msg.obj = Session.getActiveSession();
	    _handler.sendMessage(msg);
	}
	
	/**
	 * Stores the path and caption for the later upload, then lets the handler's performPublish
	 * decide whether to upload now or wait for permission.
	 */
	public static void postPhoto(String filename, String message)
	{
		_postFileName = filename;
		_postMessage = message;
		Message msg = new Message();
		msg.what = MESSAGE_POST_PHOTO;
		msg.obj = Session.getActiveSession();
		_handler.sendMessage(msg);
	}
	
	private static void handlePendingAction() {
		PendingAction previouslyPendingAction = _pendingAction;
		// These actions may re-set pendingAction if they are still pending, but we assume they
		// will succeed.
		_pendingAction = PendingAction.NONE;

		// Only POST_PHOTO triggers work; NONE and POST_STATUS_UPDATE just leave the action
		// cleared.
		switch (previouslyPendingAction) {
		case NONE:
			break;
		case POST_PHOTO:
			postPhoto();
			break;
		case POST_STATUS_UPDATE:
			break;
		}
	}
	
	/**
	 * Uploads the stored file only when publish permission is already granted; otherwise it marks
	 * POST_PHOTO as pending so the next token update retries it. A missing file is reported as a
	 * failure naming the path.
	 */
	private static void postPhoto() {
		File imgFile = new  File(_postFileName);
		if (imgFile.exists()){
			Bitmap image = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			if (hasPublishPermission()) {
				Log.d("FacebookController", "postPhoto2 file name " + _postFileName);
				
				// On completion the response goes to showPublishResult along with the stored
				// caption.
				Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), image, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						showPublishResult(_postMessage, response.getGraphObject(), response.getError());
					}
				});
				// The caption is added to the request's own parameter bundle before the
				// asynchronous send.
				Bundle parameters = request.getParameters();
				parameters.putString("caption", _postMessage);
				request.setParameters(parameters);
				request.executeAsync();
			} else {
				Log.d("FacebookController", "postPhoto file name " + _postFileName + " => pending");
				_pendingAction = PendingAction.POST_PHOTO;
			}
		} else {
			_handleListener.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					FacebookJNI.onFacebookCallback(FACEBOOK_RESULT_FAIL, 
							"postPhoto file " + _postFileName + " not found",
							FACEBOOK_RESULT_POST_PHOTO);
				}
			});
		}
	}
	
	/**
	 * Reports success only when the Graph response yields an "id"; if reading it throws
	 * JSONException, the stack trace is printed and no callback is sent. On error the text is
	 * prefixed with "" so a null message arrives as the string "null".
	 */
	private static void showPublishResult(String message, GraphObject result, FacebookRequestError error) {
	    if (error == null) {
    	    	JSONObject jsonObject = result.getInnerJSONObject();
	    		try {
					String id = jsonObject.getString("id");
					Log.d("FacebookController", "showPublishResult id " + id);
					_handleListener.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							FacebookJNI.onFacebookCallback(FACEBOOK_RESULT_POST_PHOTO);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    } else {
	        String errorMessage = error.getErrorMessage();
			_handleListener.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					FacebookJNI.onFacebookCallback(FACEBOOK_RESULT_FAIL, 
							"" + errorMessage,
							FACEBOOK_RESULT_POST_PHOTO);
				}
			});
	    }
	}
	
	/**
	 * Looks up a Graph object by id with the active session's token and returns its "source"
	 * field. The result is the empty string on any non-200 status, when "source" is absent, or
	 * when any exception is thrown.
	 */
	private static String doImageUrlRequest(String imageID) {
		String url = "";
		String FACEBOOK_URL = "https://graph.facebook.com/?";
	    
		HttpClient httpclient;
		HttpResponse response;

		final String requestURL = FACEBOOK_URL + "id=" + imageID +
				"&access_token=" + Session.getActiveSession().getAccessToken();
		HttpGet httpget = new HttpGet(requestURL);

		// Instantiates a new component for http client that
		// holds the request configuration and parameters
		HttpParams httpparams = new BasicHttpParams();

		// Enables how long the application will try
		// to connect to the resource
		HttpConnectionParams.setConnectionTimeout(httpparams, 15000);

		// The timeout value for Socket operations
		HttpConnectionParams.setSoTimeout(httpparams, 30000);

		// Instantiates a new DefaultHttpClient from the platform
		httpclient = new DefaultHttpClient(httpparams);
		
		try {
			response = httpclient.execute(httpget);
			if ( response.getStatusLine().getStatusCode() == 200) {
				String data = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(data );
				if (json.has("source")) {
					url = json.getString("source");
				} else {
					Log.d("FacebookController", "doImageUrlRequest not found image url " + data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * False when no session is active; otherwise checks the granted permission list for
	 * publish_actions.
	 */
	private static boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains("publish_actions");
	}
	
	/**
	 * Records the action as pending, then runs it at once if publish permission is held, or on an
	 * open session asks for publish permission and waits for OPENED_TOKEN_UPDATED, reporting a
	 * failure if that request throws. With no session, or one not open, the action runs only when
	 * allowNoSession is true, and postPhoto then finds no permission and leaves it pending.
	 */
	private static void performPublish(PendingAction action, boolean allowNoSession) {
        Log.d("FacebookController", "performPublish action " + action + " allowNoSession " + allowNoSession);
		Session session = Session.getActiveSession();
	    if (session != null) {
			_pendingAction = action;
	        if (hasPublishPermission()) {
	        	// We can do the action right away.
	        	handlePendingAction();
	            return;
	        } else if (session.isOpened()) {
			    // We need to get new permissions, then complete the action when we get called back.
	            try {
	    			session.requestNewPublishPermissions(new Session.NewPermissionsRequest(_handleActivity, PERMISSIONS_PUBLISH));
	    			return;
	            } catch (Exception e) {
	    			String error = e.getMessage();
	    			_handleListener.runOnGLThread(new Runnable() {
	    				@Override
	    				public void run() {
	    					FacebookJNI.onFacebookCallback(FACEBOOK_RESULT_FAIL,
	    							"performPublish error " + error, 
	    							FACEBOOK_RESULT_POST_PHOTO);
	    				}
	    			});
	    			return;
	            }
	        }
	    } 
	    if (allowNoSession) {
	    	_pendingAction = action;
	    	handlePendingAction();
	    }
	}
	
	/**
	 * Wraps the varargs photos in a list for a share dialog builder bound to the stored activity.
	 */
	private static FacebookDialog.PhotoShareDialogBuilder createShareDialogBuilderForPhoto(Bitmap... photos) {
	    return new FacebookDialog.PhotoShareDialogBuilder(_handleActivity)
	        .addPhotos(Arrays.asList(photos));
	}
}
