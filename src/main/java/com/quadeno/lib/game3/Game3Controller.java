/*
 * Bridges the Cocos2d-x native side to the Game3 SDK for login, logout, balance queries and
 * payments. The public static methods only build a Message, with any arguments in its data Bundle,
 * and send it to a Handler created in init, so init must run first and each SDK call starts on the
 * thread that created the Handler. Login callbacks fill and clear the shared user fields and the
 * _isLogin flag, which balance and payment requests check before calling the SDK. Results are
 * posted to the GL thread through Game3JNI, a failure carrying the request's result code as its
 * last argument.
 */
package com.quadeno.lib.game3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.Session;
import com.minolio.libgame3appota.ExchangeCallback;
import com.alvito.libgame3.Game3;
import com.alvito.libgame3.InstallerGame3;
import com.alvito.libgame3.LoginCallback;
import com.alvito.libgame3.LogoutCallback;
import com.alvito.libgame3.PaymentCallback;
import com.quadeno.lib.facebook.FacebookJNI;
import com.quadeno.lib.phoneutils.PhoneUtils;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Game3Controller {

	/**
	 * Bundle keys carrying doPayment and obtainBalance arguments to the handler; they only need to
	 * differ from one another.
	 */
	public static final String KEY_AMOUNT = "a";
	public static final String KEY_PAYMENT_URL = "b";
	public static final String KEY_EXT = "c";
	public static final String KEY_GAME_GOLD = "d";
	
	/**
	 * Codes passed to Game3JNI; a failure sends GAME3_RESULT_FAIL with the code of the request
	 * that failed as the third argument.
	 */
	public static final int GAME3_RESULT_FAIL = -1;
	public static final int GAME3_RESULT_LOGIN = 1;
	public static final int GAME3_RESULT_LOGOUT = 2;
	public static final int GAME3_RESULT_INFO = 3;
	public static final int GAME3_RESULT_BALANCE = 5;
	public static final int GAME3_RESULT_PAYMENT = 6;
	
	/**
	 * Message codes reuse the result codes, so a request and its reply share one number.
	 */
	public static final int MESSAGE_LOGIN = GAME3_RESULT_LOGIN;
	public static final int MESSAGE_LOGOUT = GAME3_RESULT_LOGOUT;
	public static final int MESSAGE_BALANCE = GAME3_RESULT_BALANCE;
	public static final int MESSAGE_PAYMENT = GAME3_RESULT_PAYMENT;
	
	private static Activity _handleActivity;
	private static Cocos2dxHelper.Cocos2dxHelperListener _handleListener;
	
	/**
	 * User state shared by the handler and SDK callbacks: set on login success, cleared on login
	 * error or logout success.
	 */
	private static boolean _isLogin = false;
	private static String _userid = "";
	private static String _username = "";
	private static String _game3Token = "";
	private static String _deviceId = "";
	private static String _deviceName = "";
	private static String _errorMessage = "";
	
	private static Handler _handler;
	
	public static void init(Activity context,
			Cocos2dxHelper.Cocos2dxHelperListener pCocos2dxHelperListener, 
			String appId, 
			String appKey,
			String gameId) {
		_handleActivity = context;
		_handleListener = pCocos2dxHelperListener;
		
		// The device id is whatever Game3.SetKey returns after registering the app id, key and
		// game id; both device fields go out with each fresh login report.
		_deviceId = Game3.SetKey(_handleActivity, appId, appKey, gameId);
		_deviceName = PhoneUtils.getDeviceName();

		_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	switch (msg.what) {
            		case MESSAGE_LOGIN:
            			// When already logged in, the SDK is not called again and the cached id
            			// and name are replayed through the three-string callback without token or
            			// device data.
            			if (!_isLogin) {
	            			Game3.Login(_handleActivity, new LoginCallback() {
	        	     			 @Override
	        	     			 public void onSuccess(String user_id, String user_name) {
	        	     				_isLogin = true;
	        	     				_userid = user_id;
	        	     				_username = user_name;
	        	     				_game3Token = Game3.getFBAccessToken();// get access fb_token
	        	     				
	        						// If a Facebook session is also open, its token is reported
	        						// through FacebookJNI with code 1, the same value as
	        						// FACEBOOK_RESULT_LOGIN.
	        						Session currentSession = Session.getActiveSession();
	        						if (currentSession != null && currentSession.isOpened()) {
	        							String token = currentSession.getAccessToken();
	        							_handleListener.runOnGLThread(new Runnable() {
	        								@Override
	        								public void run() {
	        									FacebookJNI.onFacebookCallback(GAME3_RESULT_LOGIN, token);
	        								}
	        							});
	        						}
	        	     				
	     	    					// The runnable reads the static fields when it runs on the GL
	     	    					// thread, not their values at this moment.
	     	    					_handleListener.runOnGLThread(new Runnable() {
	     	    						@Override
	     	    						public void run() {
	     	    							Game3JNI.onGame3Callback(GAME3_RESULT_LOGIN, _userid, _username, _game3Token, _deviceId, _deviceName);
	     	    						}
	     	    					});
	        	     			 }
	            			    @Override
	            			    public void onError(int errorCode, String message) {
	            				    // A login error resets all user fields so balance and payment
	            				    // requests are refused until a later success.
	            				    _isLogin = false;
	            					_userid = "";
	            					_username = "";
	            					_game3Token = "";
	            		            _errorMessage = message;
	     	    					_handleListener.runOnGLThread(new Runnable() {
	     	    						@Override
	     	    						public void run() {
	     	    							Game3JNI.onGame3Callback(GAME3_RESULT_FAIL, _errorMessage, GAME3_RESULT_LOGIN);
	     	    						}
	     	    					});
	            			    }
	            			 });
            			 } else {
							_handleListener.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									Game3JNI.onGame3Callback(GAME3_RESULT_LOGIN, _userid, _username);
								}
							});
            			 }
                        break;
                        
            		case MESSAGE_LOGOUT:
            			// Logout goes to the SDK even when not logged in; only success clears the
            			// user fields, while an error leaves them as they were.
            			Game3.Logout(_handleActivity, new LogoutCallback() {
            			    @Override
            			    public void onSuccess() {
            					_userid = "";
            					_username = "";
            					_game3Token = "";
            					_isLogin = false;
            					
            					_handleListener.runOnGLThread(new Runnable() {
            						@Override
            						public void run() {
            							Game3JNI.onGame3Callback(GAME3_RESULT_LOGOUT);
            						}
            					});
            			    }
            			    
            			    @Override
            			    public void onError() {
            					_handleListener.runOnGLThread(new Runnable() {
            						@Override
            						public void run() {
            							Game3JNI.onGame3Callback(GAME3_RESULT_FAIL, "Game3 logout error", GAME3_RESULT_LOGOUT);
            						}
            					});
            			    }
            			});
            			break;
            			
            		case MESSAGE_BALANCE:
            			// Without a login the SDK is not queried and the native side gets a
            			// failure tagged with GAME3_RESULT_BALANCE.
            			if (_isLogin) {
            				final Bundle b = msg.getData();
	               			// A missing key reads as false from the Bundle.
	               			final boolean getGameGold = b.getBoolean(KEY_GAME_GOLD);

	               			// The balance is fetched synchronously on the handler's thread for the
	               			// logged-in user id.
	               			final int balance = Game3.GetBalance(_userid, getGameGold);
	               			
	    					_handleListener.runOnGLThread(new Runnable() {
	    						@Override
	    						public void run() {
	    							Game3JNI.onGame3Callback(GAME3_RESULT_BALANCE, balance);
	    						}
	    					});
            			} else {
    						_handleListener.runOnGLThread(new Runnable() {
    							@Override
    							public void run() {
    								Game3JNI.onGame3Callback(GAME3_RESULT_FAIL, "User must login game3 first!", GAME3_RESULT_BALANCE);
    							}
    						});
            			}
            			break;
            			
            		case MESSAGE_PAYMENT:
            			if (_isLogin) {
		           			final Bundle b = msg.getData();
	               			final int amount = b.getInt(KEY_AMOUNT);
	               			final String paymentUrl = b.getString(KEY_PAYMENT_URL);
	               			String ext = b.getString(KEY_EXT);
		               			// The SDK receives ext with a suffix naming the step, so "order7"
		               			// becomes "order7exchange" here, while the fallback payment uses
		               			// the callback's own ext plus "payment".
		               			Game3.Exchange(_handleActivity, amount, paymentUrl, ext + "exchange", new ExchangeCallback() {
		               				@Override
		               				public void onSuccess(String order_id, String
		               						user_id, int amount_exchange, String ext) {
	           							_handleListener.runOnGLThread(new Runnable() {
	           								@Override
	           								public void run() {
	           									Game3JNI.onGame3Callback(GAME3_RESULT_PAYMENT);
	           								}
	           							});
	           							
		               				}
		               				@Override
		               				public void onError(int error_code, String ext) {
		               					// Exchange failed: pay the part not covered by the game gold
		               					int amount_credit = Game3.GetBalance(Game3.id, true);
		               					int amount_payment = amount - amount_credit;
		               					if(amount_payment > 0) {
		               						Game3.Payment(_handleActivity, amount_payment, paymentUrl, ext + "payment", new PaymentCallback() {
			                					@Override
			                					public void onFinish() {
		               	   							_handleListener.runOnGLThread(new Runnable() {
			                							@Override
			                							public void run() {
			                								Game3JNI.onGame3Callback(GAME3_RESULT_PAYMENT);
			                							}
			                						});
			                					}
			                				});
		               					} else {
		               						// Invalid payment amount
		               	    				_handleListener.runOnGLThread(new Runnable() {
		               	    					@Override
		               	    					public void run() {
		               	    						Game3JNI.onGame3Callback(GAME3_RESULT_FAIL, "invalid amount payment " + amount_payment, GAME3_RESULT_PAYMENT);
		               	    					}
		               	    				});
		               					}
		               				}
		               			});
            			} else {
    	    				_handleListener.runOnGLThread(new Runnable() {
    	    					@Override
    	    					public void run() {
    	    						Game3JNI.onGame3Callback(GAME3_RESULT_FAIL, "User must login game3 first!", GAME3_RESULT_PAYMENT);
    	    					}
    	    				});
            			}
                        break;
            	}
            }
      	};
	}

	/**
	 * Queues a login; the handler decides between the SDK login and replaying cached user data.
	 */
	public static void login() {
		Message msg = new Message();
		msg.what = MESSAGE_LOGIN;
		_handler.sendMessage(msg);
	}
	
	public static void logout() {
		Message msg = new Message();
		msg.what = MESSAGE_LOGOUT;
		_handler.sendMessage(msg);
	}
	
	/**
	 * Packs the amount, payment URL and ext into the message Bundle for the handler's
	 * exchange-then-payment flow.
	 */
	public static void doPayment(int amount, String paymentUrl, String ext) {
		Bundle b = new Bundle();
		b.putInt(KEY_AMOUNT, amount);
		b.putString(KEY_PAYMENT_URL, paymentUrl);
		b.putString(KEY_EXT, ext);
		
		Message msg = new Message();
		msg.what = MESSAGE_PAYMENT;
		msg.setData(b);
		_handler.sendMessage(msg);
	}
	
	/**
	 * Queues a balance query; getGameGold is forwarded as the second argument of Game3.GetBalance.
	 */
	public static void obtainBalance(boolean getGameGold) {
		Bundle b = new Bundle();
		b.putBoolean(KEY_GAME_GOLD, getGameGold);
		
		Message msg = new Message();
		msg.what = MESSAGE_BALANCE;
		msg.setData(b);
		_handler.sendMessage(msg);
	}
	
	/**
	 * Starts the InstallerGame3 activity from the stored activity; the user fields are left
	 * untouched.
	 */
	public static void destroy() {
		Intent intent = new Intent(_handleActivity, InstallerGame3.class);
		_handleActivity.startActivity(intent);
	}
}
