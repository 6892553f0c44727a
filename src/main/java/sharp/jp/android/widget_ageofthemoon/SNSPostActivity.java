/*
 * Lets the user type one comment and share it to Facebook or Twitter, each after a confirm dialog
 * showing the full text with the app name, ad line and link appended (plus a hashtag for Twitter).
 * Twitter posts run in a background task using OAuth tokens from the "access_token" preferences.
 * With no tokens the activity opens OAuthActivity and finishes; when it is created again with the
 * "tweeted" flag set, it posts the comment saved in preferences. Facebook posts go through the
 * active Session: publishStory starts a login or asks for publish permission when needed, and the
 * session callback calls it again once the session opens or its token updates. The static comment
 * field carries the typed text between these steps.
 */
package sharp.jp.android.widget_ageofthemoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

//SNS
public class SNSPostActivity extends Activity implements OnTouchListener {
	/**
	 * Name of the preferences file that holds the Twitter tokens; the same file is also opened by
	 * the literal "access_token" for the saved comment and the "tweeted" and "getOAutherror"
	 * flags.
	 */
	public static final String PREF_NAME = "access_token";

	public static final String TOKEN = "token";
	public static final String TOKEN_SECRET = "token_secret";
	private static final String TAG = "MyApp";
	private UiLifecycleHelper uiHelper;
	/**
	 * Set when publishStory requests the publish permission; onSessionStateChange posts once the
	 * token update arrives, and the flag is kept across recreation by onSaveInstanceState and
	 * onCreate.
	 */
	private boolean pendingPublishReauthorization = false;
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends?access_token=";
	/**
	 * Doubles as a marker: non-null while an error dialog is up, so the buttons don't open a
	 * second network error dialog; the dialog's OK and cancel handlers set it back to null.
	 */
	AlertDialog.Builder errDlg;
	/**
	 * Set by doLogin so that the next callback with an opened session posts the story and clears
	 * it.
	 */
	private boolean doLoginFLG = false;

	private ImageView shareButton, twitButton;
	private EditText editext01;
	/**
	 * Static, so the typed text outlives this activity instance; publishStory sends it as the
	 * Facebook message, and TweetTask overwrites it from preferences before tweeting.
	 */
	private static String comment = ""; // Facebookのメッセージ
	/**
	 * Characters left for the user's comment in a 140-character tweet after the fixed suffix; a
	 * negative value disables the Twitter button.
	 */
	private int tweetlestcount = 0;
	private String token;
	private String tokenSecret;
	private Twitter twitter;

	/**
	 * Written by TweetTask in the background and read and reset in onPostExecute, which runs after
	 * it on the UI thread.
	 */
	private Boolean tw_failuerFLG=false;
	/**
	 * 1 marks a duplicate-post failure, 0 any other outcome.
	 */
	private int tw_failuerERR=0;

    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

      //FB
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        // The helper forwards lifecycle events to the Facebook session, so each lifecycle override
        // below also calls it.
        uiHelper.onCreate(savedInstanceState);
        //ハッシュの取得
        try {
            // Logs a Base64 SHA digest of each signing certificate, the key hash Facebook login
            // matches against; lookup failures are ignored because only the log depends on them.
            PackageInfo info =getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures){
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, "KeyHash:_"+ Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }


        setContentView(R.layout.snspostactivity);
        editext01 = (EditText)findViewById(R.id.editext01);
        final SharedPreferences prefs2 = getSharedPreferences("access_token", MODE_PRIVATE);

		// Set when Twitter authorization failed: show an error, put the saved comment back in the
		// field, then clear the flag and the comment so the dialog appears only once.
		if(prefs2.getBoolean("getOAutherror", false)==true){
			errDlg = new AlertDialog.Builder(this);
        	errDlg.setTitle(getResources().getString(R.string.getoauth_error));
        	errDlg.setMessage(getResources().getString(R.string.getoauth_error_msg));

        	errDlg.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					errDlg=null; // ダイアログを閉じる
				}
			});
        	errDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					errDlg=null; // 戻るキーで閉じた場合
				}
			});

			errDlg.show();
			//各項目に書き戻し
			editext01.setText(prefs2.getString("comment", ""));
			SharedPreferences.Editor editor = prefs2.edit();
			editor.putBoolean("getOAutherror", false);
			editor.putString("comment","");
			editor.commit();
		}
		// Check for an open session
	    Session session = Session.getActiveSession();
        // Restore from the bundle only when no session is active, so a live session is not
        // replaced.
        if (session == null) {
            if (savedInstanceState != null) {
            	Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
        }

        if (savedInstanceState != null) {
            pendingPublishReauthorization =
            	savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }

       //ボタンに反応させる　FB

		shareButton = (ImageView)findViewById(R.id.shareButton);
		shareButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){

					//触っている時
					case  MotionEvent.ACTION_DOWN:
						shareButton.setImageResource(R.drawable.fbon);
						break;

					// 離したとき(触っている最中は処理しない）
					case MotionEvent.ACTION_UP:

					    // The dialog only displays the composed text; publishStory reads the
					    // static comment set here.
					    if(isConnected()==true){
					    comment = editext01.getText().toString(); // フェイスプックのメッセージ
						//FB用にURLやタイトルが追加される
					    String coms = comment + "\n\n" +"「 "+ getString(R.string.app_name) + "」\n" + getString(R.string.sh_sns_ad) + "\n\n" + getString(R.string.sh_link);
						AlertDialog.Builder Dlg = new AlertDialog.Builder(SNSPostActivity.this);
					    Dlg.setTitle(getResources().getString(R.string.posttitle));
					    Dlg.setIcon(getResources().getDrawable(R.drawable.icon));
					    Dlg.setMessage(coms+"\n\n"+"とFacebookでシェアしますか？");
					    Dlg.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								publishStory();  // フェイスブックに登録
							}
						});
					    Dlg.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
					    Dlg.show();
					    } else {
					    	//ネットワークに接続されていなければエラー表示する
							if(errDlg==null){
							neterror();
							}
					    }
						// Restore the normal image after the release is handled, whether or not a
						// dialog was shown.
						shareButton.setImageResource(R.drawable.fboff);
						break;

					// 触っていない時（キャンセル時や長過ぎの時）
					case MotionEvent.ACTION_CANCEL:
						shareButton.setImageResource(R.drawable.fboff);
						break;
					}
				return true;
			}
		});


//Tweeterボタン
		// アクセストークンを読み込む
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME,MODE_PRIVATE);
		token = prefs.getString(TOKEN, null);
		tokenSecret = prefs.getString(TOKEN_SECRET, null);

        // A pending tweet: post the comment saved in preferences right away, then clear the flag
        // so a later recreation does not post it again.
        Boolean tweeted = prefs.getBoolean("tweeted", false);

		if (tweeted==true){
			doTweet(); //Tweeterへポスト

			//ツイート待ちのフラグをリセット
			SharedPreferences.Editor editor = prefs.edit();
	    	editor.putBoolean("tweeted", false);
	    	editor.commit();
		}
        final LinearLayout LinearLayoutbase = (LinearLayout)findViewById(R.id.LinearLayoutbase);
		// The activity itself is the listener; see onTouch at the end of the class.
		LinearLayoutbase.setOnTouchListener(this); //アクティビティの表示されている場所をクリックするとキーボードが消える処理を実行する

		final TextView twitcount = (TextView)findViewById(R.id.twitcount);
		//ツイッターの最大入力textサイズを制御する。ツイッターのテキストの取得
		final String tweetdefault = " 「 "+ getString(R.string.app_name) + "」" + getString(R.string.sh_sns_ad) + " " + getString(R.string.sh_link) +" "+ getString(R.string.tw_hash);
		// Example: with a 60-character suffix, 80 characters remain for the comment; typing 85
		// gives -5.
		tweetlestcount =  140 - tweetdefault.length();
		twitcount.setText("");

		editext01.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// The suffix is the same text TweetTask and the tweet dialog append, so comment
            	// plus suffix is the tweet length. twitButton is assigned further down in
            	// onCreate, and no text is set on the field in between.
            	if(twitcount != null){
            	tweetlestcount = 140 - tweetdefault.length() - s.length(); // 140以上か否か
            	// Over the limit: show the warning text and the disabled image; the Twitter button
            	// then ignores touches.
            	if(tweetlestcount<0){
            		twitcount.setText(getString(R.string.tweetovertext));
            		twitButton.setImageResource(R.drawable.twno);
            	} else {
            	twitcount.setText("");
            	twitButton.setImageResource(R.drawable.twoff);
            	}
            }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //Returnでキーボードを隠す
		editext01.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the Enter key-down event; other keys return false so the
                // field handles them as usual.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {//Enterキーか判定
                    if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    	InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        return true;
                    }
                }
                return false;
            }
        });

		//ボタンに反応させる

		twitButton = (ImageView)findViewById(R.id.twitButton);
		twitButton.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {

				switch(event.getAction()){

					//触っている時
					case  MotionEvent.ACTION_DOWN:
						// Each branch checks the count so an over-limit button keeps its disabled
						// image and does nothing.
						if (tweetlestcount>=0) twitButton.setImageResource(R.drawable.twon);
						break;

					// 離したとき(触っている最中は処理しない）
					case MotionEvent.ACTION_UP:
						if (tweetlestcount>=0) {
							if(isConnected()==true){
						    comment = editext01.getText().toString(); // Twitterのメッセージ
							//Tweet用にURLやタイトルが追加される
							String tweet = comment +" 「 "+ getString(R.string.app_name) + "」" + getString(R.string.sh_sns_ad) + " " + getString(R.string.sh_link) +" "+ getString(R.string.tw_hash);
							AlertDialog.Builder Dlg = new AlertDialog.Builder(SNSPostActivity.this);
						    Dlg.setTitle(getResources().getString(R.string.posttitle));
						    Dlg.setIcon(getResources().getDrawable(R.drawable.icon));
						    Dlg.setMessage(tweet+"\n\n"+"とTweetしますか？");
						    Dlg.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									doTweet(); //Tweeterへポスト
								}
							});
						    Dlg.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
						    // show() does not block, so the comment is saved below before the user
						    // answers; if doTweet must go through authorization and finishes this
						    // activity, the restored field and TweetTask read it back from
						    // preferences.
						    Dlg.show();
						    //もしやり直しの場合。保存する
							final SharedPreferences prefs2 = getSharedPreferences("access_token", MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs2.edit();
							editor.putString("comment", comment);
							editor.commit();

							} else {
						    	//ネットワークに接続されていなければエラー表示する
					        	if(errDlg==null){
								neterror();
								}
						    }
							twitButton.setImageResource(R.drawable.twoff);
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						if (tweetlestcount>=0) twitButton.setImageResource(R.drawable.twoff);
						break;
				}

				return true;
			}
		});
	}

//ネットワークに接続されているかをチェック
	private boolean isConnected()
    {
        // A non-null active network returns true without checking its connected state; with none,
        // fall back to the mobile data state.
        Context ctx = getApplicationContext();
        ConnectivityManager mgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ninfo = mgr.getActiveNetworkInfo();
        if (ninfo == null) {
            TelephonyManager tmgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            return (tmgr.getDataState() == TelephonyManager.DATA_CONNECTED);
        }
        else {
            return true;
        }
    }
//ネットワークエラーを表示
	private void neterror() {
    	// Stored in errDlg so the buttons can tell that a dialog is open.
    	errDlg = new AlertDialog.Builder(this);
    	errDlg.setTitle(getResources().getString(R.string.net_error));
    	errDlg.setMessage(getResources().getString(R.string.net_error_msg));

    	errDlg.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
				errDlg=null; // ダイアログを閉じる
			}
		});
    	errDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
				errDlg=null; // 戻るキーで閉じた場合
			}
		});

		errDlg.show();
	}

	/**
	 * Reads the tokens fresh from preferences, then posts in the background, or without both
	 * tokens opens OAuthActivity and finishes this activity.
	 */
	private void doTweet() {
		// アクセストークンの有無を確認
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME,MODE_PRIVATE);
		token = prefs.getString(TOKEN, null);
		tokenSecret = prefs.getString(TOKEN_SECRET, null);

		// アクセストークンが存在する場合
		if(token != null && tokenSecret != null) {
		String tweet= "Twitテスト";
	    // Runs the post off the UI thread; the outcome is reported in onPostExecute.
	    TweetTask tTask = new TweetTask();
	    tTask.execute(tweet);
		} else {
		// アクセストークンが存在しない場合（認証できていない場合）
		// OAuthを行うアクティビティへ
		Intent intent = new Intent(this, OAuthActivity.class);
		startActivity(intent);
		this.finish();
		}
	}

	private void showShortToast(String message) {
	    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	// ツイートを非同期で行うタスク
	public class TweetTask extends AsyncTask<String, Void, Void> {
		/**
		 * Builds a Twitter client from the app's consumer key and secret plus the stored user
		 * token, then posts the saved comment with the same suffix used for the character count.
		 */
		@Override protected Void doInBackground(String... params) {
		// Configurationの設定
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(getString(R.string.consumer_key));
		cb.setOAuthConsumerSecret(getString(R.string.consumer_secret));
		cb.setOAuthAccessToken(token);
		cb.setOAuthAccessTokenSecret(tokenSecret);
		cb.setMediaProvider("TWITTER");
		Configuration conf = cb.build();
		TwitterFactory tf = new TwitterFactory(conf);
		twitter = tf.getInstance();


		// ツイート
		final SharedPreferences prefs2 = getSharedPreferences("access_token", MODE_PRIVATE);
		// Read from preferences, where the Twitter button saved it, so the text survives a round
		// trip through authorization that recreates this activity.
		comment = prefs2.getString("comment", "");
		String tweet = comment + " 「 " +getString(R.string.app_name) +"」"+getString(R.string.sh_sns_ad) + " " + getString(R.string.sh_link) +" "+ getString(R.string.tw_hash);
		try {
			twitter.updateStatus(tweet);   //メイン処理（ツイート）
		} catch (TwitterException e) {
			Log.d(TAG, "} catch (TwitterException e) {_"+e);
			e.printStackTrace();
			// The failure is classified by matching the exception's text; " 187" in it selects the
			// duplicate case.
			String errst=e.toString();

			tw_failuerFLG = true;

			if(errst.contains(" 187")){
				tw_failuerERR = 1; //ダブルポストのエラーコード
			}
		}
		return null;
		}


		@Override
		protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		//提出完了のトースト
		if (tw_failuerFLG==false) {
		//投稿できた場合のみクリアする
		final SharedPreferences prefs2 = getSharedPreferences("access_token", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs2.edit();
		editor.putString("comment", "");
		editor.commit();
		editext01.setText("");
		showShortToast(getString(R.string.tw_done));
		} else {
		showShortToast(getString(R.string.tw_failure));
		//ダブルポストの場合のみ表示をかける
		if (tw_failuerERR==1) {
		showShortToast(getString(R.string.tw_failure_dup));
		tw_failuerERR=0;
		}
		tw_failuerFLG=false;
		}

		}
	}

  //SNS SNS SNS SNS FaceBook FaceBook


	@Override
    public void onStart() {
        super.onStart();
        // The callback is registered only while the activity is started; onStop removes it.
        Session.getActiveSession().addCallback(statusCallback);
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        Session session = Session.getActiveSession();
        // Replays the current state so a login or permission change that finished while paused
        // still triggers a pending post.
        if (session != null &&
               (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null);
        }
        uiHelper.onResume();
    }




    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(statusCallback);
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHelper.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the helper and the active session receive the result; the session needs it to
        // complete a login or permission request it started.
        uiHelper.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult_requestCode_resultCode_data"+requestCode+"_"+resultCode+"_"+data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
        Session session = Session.getActiveSession();
        // Restored in onCreate through restoreSession, together with the pending flag saved below.
        Session.saveSession(session, outState);
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
    }
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state,
                Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    }

    /**
     * Two triggers can post: a login started by doLogin reaching an opened state, or a publish
     * permission request finishing with a token update.
     */
    private void onSessionStateChange(Session session, SessionState state,
            Exception exception) {
        Log.d(TAG, "onSessionStateChange_state_getPermissions"+session.getState()+"_"+session.getPermissions());
       //ログイン名のパーミッションが取れた時に強制共有処理をさせる
        if(doLoginFLG==true && session.isOpened() ){
            Log.d(TAG, "onSessionStateChange_if (!isSubsetOf(PERMISSIONS, permissions)) {");
        	publishStory();
        	doLoginFLG = false;
        }
        if (session.isOpened() && pendingPublishReauthorization &&
                state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            Log.d(TAG, "onSessionStateChange_if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {");
        	pendingPublishReauthorization = false;
            publishStory();
        }
    	Log.d(TAG, "onSessionStateChange_aft_state is "+session.getState());
    }

    /**
     * Three outcomes: a session neither open nor opening starts a login; an open one without
     * publish_actions requests it and returns; otherwise the comment is posted to me/feed
     * asynchronously.
     */
    private void publishStory() {
      Log.d(TAG,"publishStory()");
      Session session = Session.getActiveSession();
      Log.d(TAG,"publishStory:session state is "+session.getState());

      if (session == null) {
        Log.d(TAG,"publishStory()_if (session == null) {");
        session = new Session(this);
      }


      // An opening session is treated like an open one and goes on to the permission check.
      if (! (session.isOpened() || session.getState().equals(SessionState.OPENING))) {
        Log.d(TAG, "publishStory()_if (! (session.isOpened() || session.getState().equals(SessionState.OPENING))) {//");
    	  doLogin();
      }else if (session != null){
          List<String> permissions = session.getPermissions();
          if (!isSubsetOf(PERMISSIONS, permissions)) {
              Log.d(TAG, "publishStory_if (!isSubsetOf(PERMISSIONS, permissions)) {");
              pendingPublishReauthorization = true;
              Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
              session.removeCallback(statusCallback);
              // The callback moves from the old session to the one reopened from the token cache,
              // so the token update reaches onSessionStateChange.
              session = Session.openActiveSessionFromCache(getApplicationContext());
              session.addCallback(statusCallback);
              newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
              session.requestNewPublishPermissions(newPermissionsRequest);
              return;
          }

        Log.d(TAG, "publishStory_Bundle postParams = new Bundle();");
        // Feed post fields: message is the typed comment; name, caption, description, link and
        // picture come from string resources.
        Bundle postParams = new Bundle();
    	postParams.putString("message", comment);   //自動送信メッセージ
        postParams.putString("name", "「" + " "+ getString(R.string.app_name) +"」");	//アプリ名
        postParams.putString("caption", getString(R.string.sh_sns_ad)); //キャプション
        postParams.putString("description", getString(R.string.sh_link));
        postParams.putString("link", getString(R.string.sh_link));
        postParams.putString("picture", getString(R.string.sh_sns_pic_url)); //画像のurl

        Request.Callback callback= new Request.Callback() {
            public void onCompleted(Response response) {
                // A response without a graph object is reported as failure with no error text;
                // with one, the post id is only logged and the error field decides success.
                if(response.getGraphObject()!=null && response.getGraphObject().getInnerJSONObject() != null){
                    JSONObject graphResponse = response
                        .getGraphObject()
                        .getInnerJSONObject();
                    String postId = null;
                    try {
                        postId = graphResponse.getString("id");
                    } catch (JSONException e) {
                        Log.i(TAG,
                            "JSON error "+ e.getMessage());
                    }
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Toast.makeText(SNSPostActivity.this,
                             getString(R.string.fb_failure)+error.getErrorMessage(),
                             Toast.LENGTH_SHORT).show();
                        Log.d(TAG,"FacebookRequestError1_error.getErrorMessage()"+error.getErrorMessage());
                    } else {
                        Toast.makeText(SNSPostActivity.this,
                             getString(R.string.fb_done),
                             Toast.LENGTH_LONG).show();
                        Log.d(TAG,"FacebookRequestError2_postId"+postId);
                      //投稿完了したのでメッセージの内容を白紙にする
                        editext01.setText("");
                    }
                }else {
                    Toast.makeText(SNSPostActivity.this,
          					 getString(R.string.fb_failure),
          					 Toast.LENGTH_SHORT).show();
                    Log.d(TAG,"FacebookRequestError1_error.getErrorMessage()_response.getGraphObject()==null");
                    }
            }
        };

        Log.d(TAG, "publishStory_Request.Callback callback= new Request.Callback() {");

        Request request = new Request(session, "me/feed", postParams,
                              HttpMethod.POST, callback);

        RequestAsyncTask task = new RequestAsyncTask(request);
        task.execute();
        Log.d(TAG, "publishStory_task.execute();");
      }

    }

    /**
     * True when every element of subset is in superset, and for an empty subset; used with
     * PERMISSIONS to check for publish_actions.
     */
    private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

	/**
	 * When the session is not open, opens it for read with web login, replacing a closed session
	 * with a new active one first; otherwise calls openActiveSession. Either way doLoginFLG makes
	 * the next opened-state callback post.
	 */
	private void doLogin()      {
    	Session session = Session.getActiveSession();
        Log.d(TAG, "doLogin: session state is "+session.getState()+", isOpend:"+session.isOpened()+", isClosed:"+session.isClosed());
        if (!session.isOpened()) {
            Log.d(TAG, "doLogin_if (!session.isOpened()) {");
            if (session.isClosed()) {
                session = new Session(this);
                Session.setActiveSession(session);
            }
            Session.OpenRequest openRequest = new Session.OpenRequest(this).setCallback(statusCallback);
            openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
            session.openForRead(openRequest);
          }else {
        	  Log.d(TAG, "doLogin_Session.openActiveSession(this, true, statusCallback);");
              Session.openActiveSession(this, true, statusCallback);
          }
          doLoginFLG=true;
    }

	@SuppressWarnings("unused")
	private void logoutFacebook(){
		  Session session = Session.getActiveSession();
		  if (session != null) {
		      if (!session.isClosed()) {
		    	  session.closeAndClearTokenInformation();
		      }
		  } else {

		      session = new Session(getApplicationContext());
		      Session.setActiveSession(session);

		      session.closeAndClearTokenInformation();

		  }
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    /**
     * Touches on the base layout hide the soft keyboard and are consumed.
     */
    public boolean onTouch(View arg0, MotionEvent arg1) {
     	//ついでにキーボードを隠す
			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(editext01.getWindowToken(), 0);
			return true;
	}

}
