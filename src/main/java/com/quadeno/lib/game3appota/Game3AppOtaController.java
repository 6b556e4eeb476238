/*
 * Connects a cocos2d-x game to the Game3 account and payment SDK and sends each result back to
 * native code. init must run first: it stores the activity and listener, starts the SDK, reads the
 * device id and name, and creates the Handler that the other public methods use. login, logout,
 * doPayment and obtainBalance each put a request into a Message and post it. The handler then
 * calls the SDK. Each SDK callback hands its result to Game3AppOtaJNI through runOnGLThread, so
 * native code receives it on the GL thread. The static login flag and cached user fields are
 * shared across these steps: a login sets them, a logout clears them, and the balance and payment
 * requests check them first.
 */
package com.quadeno.lib.game3appota;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.Session;
import com.minolio.libgame3appota.Game3;
import com.minolio.libgame3appota.LoginCallback;
import com.minolio.libgame3appota.LogoutCallback;
import com.minolio.libgame3appota.PaymentCallback;
import com.quadeno.lib.facebook.FacebookJNI;
import com.quadeno.lib.phoneutils.PhoneUtils;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Game3AppOtaController {
    
    /**
     * Result codes passed to native code as the first callback argument. On a failure,
     * GAME3_RESULT_FAIL comes with a message and the result code of the request that failed, such
     * as GAME3_RESULT_BALANCE.
     */
    public static final int GAME3_RESULT_FAIL = -1;
    public static final int GAME3_RESULT_LOGIN = 1;
    public static final int GAME3_RESULT_LOGOUT = 2;
    public static final int GAME3_RESULT_INFO = 3;
    public static final int GAME3_RESULT_BALANCE = 5;
    public static final int GAME3_RESULT_PAYMENT = 6;
    
    /**
     * The what values the handler switches on. Each has the same number as its matching result
     * code; for example, MESSAGE_PAYMENT and GAME3_RESULT_PAYMENT are both 6.
     */
    public static final int MESSAGE_LOGIN = 1;
    public static final int MESSAGE_LOGOUT = 2;
    public static final int MESSAGE_BALANCE = 5;
    public static final int MESSAGE_PAYMENT = 6;
    
    /**
     * Bundle keys shared by the public request methods, which write them, and the handler, which
     * reads them. Both sides must use the same key.
     */
    public static final String KEY_PAYMENT_URL = "b";
    public static final String KEY_AMOUNT = "a";
    public static final String KEY_EXT = "c";
    public static final String KEY_GAME_GOLD = "d";
    private static Handler _handler;
    private static Activity _handleActivity;
    private static Cocos2dxHelper.Cocos2dxHelperListener _handleListener;
    
    private static Game3 _sdk;
    /**
     * Set by a successful login and cleared by logout. The balance and payment requests check it
     * before they reach the SDK.
     */
    private static boolean _isLogin = false;
    private static String _userid = "";
    private static String _username = "";
    private static String _game3Token = "";
    private static String _deviceId = "";
    private static String _deviceName = "";
    private static String _errorMessage = "";
    
    public static void init(Activity context,
            Cocos2dxHelper.Cocos2dxHelperListener pCocos2dxHelperListener,
            String appId,
            String appKey,
            String apiKey,
            String sandboxApiKey,
            String urlConfig) {
        
        _handleActivity = context;
        _handleListener = pCocos2dxHelperListener;
        _sdk = new Game3();
        _sdk.init(context,appId,appKey,apiKey,sandboxApiKey,urlConfig);
        _deviceId = PhoneUtils.getDeviceId(context);
        _deviceName = PhoneUtils.getDeviceName();
        // The no-argument Handler binds to the Looper of the thread calling init, so init must run
        // on a Looper thread. Every SDK call below but the balance fetch then runs on that thread.
        _handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_LOGIN:
                        // Only the first login calls the SDK. A repeat login replies at once with
                        // the cached id and name, using the three-argument callback, which has no
                        // token or device fields.
                        if(_isLogin == false) {
                            _sdk.Login(new LoginCallback(){

                                @Override
                                public void onSuccess(String user_id, String user_name) {
                                    _isLogin = true;
                                    _userid = user_id;
                                    _username = user_name;
                                    
                                    // If a Facebook session is already open, its access token is
                                    // sent to native code as a separate login callback before the
                                    // Game3 login result.
                                    Session s = Session.getActiveSession();
                                    if (s != null && s.isOpened()) {
                                        // send facebook token
                                        final String token = s.getAccessToken();
                                        _handleListener.runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                FacebookJNI.onFacebookCallback(GAME3_RESULT_LOGIN, token);
                                            }
                                        });
                                    }

                                    _handleListener.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The first-login callback also carries the token and
                                            // the device id and name that init read.
                                            Game3AppOtaJNI.onGame3AppOtaCallback(GAME3_RESULT_LOGIN, user_id, user_name, _game3Token, _deviceId, _deviceName);
                                        }
                                    });
                                }
                            });
                        } else {
                            _handleListener.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Game3AppOtaJNI.onGame3AppOtaCallback(GAME3_RESULT_LOGIN, _userid, _username);
                                }
                            });
                        }
                        break;

                    case MESSAGE_LOGOUT:
                        _sdk.Logout(new LogoutCallback() {
                            @Override
                            public void onSuccess() {
                                // Clears the cached user, so a later login goes back through the
                                // SDK and a later balance or payment request gets the must-login
                                // failure.
                                _userid = "";
                                _username = "";
                                _game3Token = "";
                                _isLogin = false;

                                // send notify event logout
                                _handleListener.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Game3AppOtaJNI.onGame3AppOtaCallback(GAME3_RESULT_LOGOUT);
                                    }
                                });
                            }
                        });
                        break;
                    case MESSAGE_BALANCE:
                        if(_isLogin == true) {
                            // The user id is copied before the thread starts. A logout during the
                            // fetch then cannot change which user's balance is requested.
                            final boolean getGameGold  = msg.getData().getBoolean(KEY_GAME_GOLD);
                            final String userid = _userid;
                            // The balance is fetched on a worker thread, so the handler thread
                            // never waits on the network, and handed to the GL thread as a final copy.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final int balance = _sdk.GetBalance(userid, getGameGold);
                                    // send notify balance
                                    _handleListener.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Game3AppOtaJNI.onGame3AppOtaCallback(GAME3_RESULT_BALANCE, balance);
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            _handleListener.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The third argument tells native code which request was
                                    // refused; here it is the balance request.
                                    Game3AppOtaJNI.onGame3AppOtaCallback(GAME3_RESULT_FAIL, "User must login game3 first!", GAME3_RESULT_BALANCE);
                                }
                            });
                        }
                        break;
                    case MESSAGE_PAYMENT:
                        if(_isLogin == true) {
                            Bundle b = msg.getData();
                            int amount = b.getInt(KEY_AMOUNT);
                            String paymentUrl = b.getString(KEY_PAYMENT_URL) ;
                            String ext = b.getString(KEY_EXT) ;
                            
                            // The SDK receives ext with "exchange" appended; for example, ext
                            // "abc" is sent as "abcexchange".
                            _sdk.Payment(amount, paymentUrl, ext+"exchange", new PaymentCallback(){

                                @Override
                                public void onExchangeSuccess(String order_id,
                                        String user_id, int amount_exchange,
                                        String ext) {
                                    // send notify payment event
                                    _handleListener.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Game3AppOtaJNI.onGame3AppOtaCallback(GAME3_RESULT_PAYMENT);
                                        }
                                    });
                                }

                                @Override
                                public void onExchangeFail(int error_id,
                                        final int input_amount) {
                                    Log.d("Game3AppOtaController", "payment success but still have not enough ssroll to exchange error_id " + error_id + " input_amount " + input_amount);
                                    
                                }

                                @Override
                                public void onError(final int error_code, String ext) {
                                    // send notify payment event
                                    _handleListener.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {                                            
                                            // The error code is put into the message text, and
                                            // GAME3_RESULT_PAYMENT tells native code which request
                                            // failed.
                                            Game3AppOtaJNI.onGame3AppOtaCallback(GAME3_RESULT_FAIL, "payment fail error_code " + error_code, GAME3_RESULT_PAYMENT);
                                        }
                                    });
                                }
                                
                            });
                        } else {
                            _handleListener.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Game3AppOtaJNI.onGame3AppOtaCallback(GAME3_RESULT_FAIL, "User must login game3 first!", GAME3_RESULT_PAYMENT);
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }
    
    /**
     * Can be called from any thread. The request is queued and handled in order on the thread that
     * called init, so it fails if init has not run.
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
     * Puts the three payment values into the message Bundle; the handler reads them back only when
     * a user is logged in.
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
     * The flag is passed to GetBalance unchanged. The result comes back later as a
     * GAME3_RESULT_BALANCE callback, or as a must-login failure if no user is logged in.
     */
    public static void obtainBalance(boolean getGameGold) {
        Bundle b = new Bundle();
        b.putBoolean(KEY_GAME_GOLD, getGameGold);
        Message msg = new Message();
        msg.what = MESSAGE_BALANCE;
        msg.setData(b);
        _handler.sendMessage(msg);
    }
    
    public static void destroy() {
    }
}
