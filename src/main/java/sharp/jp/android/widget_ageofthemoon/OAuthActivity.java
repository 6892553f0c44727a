/*
 * Signs in with OAuth through twitter4j in two background steps. onCreate starts OAuthTask, which
 * gets a request token and opens the authorization URL in a browser. When the callback intent
 * comes back through onNewIntent, TokenTask exchanges its verifier for an access token. mOAuth and
 * mReq are shared between the two tasks, so OAuthTask must finish before TokenTask runs. Results
 * go to the "access_token" preferences: the token, secret and tweeted=true on success, or
 * getOAutherror=true on failure, and then SNSPostActivity is opened.
 */
package sharp.jp.android.widget_ageofthemoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

public class OAuthActivity extends Activity {
    /**
     * Static and set in onCreate from a resource. OAuthTask registers it as the callback and
     * TokenTask checks incoming URIs against it.
     */
    public static String CALLBACK_URL = "";
    /**
     * Set in OAuthTask and read in TokenTask; the access-token exchange uses the same request
     * token whose authorization URL was opened.
     */
    private OAuthAuthorization mOAuth = null;
    private RequestToken mReq = null;

    AlertDialog.Builder errDlg;

    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d("MyApp","OAuthActivity_onCreate_");
            setContentView(R.layout.activity_oauth);
           CALLBACK_URL = this.getString(R.string.tw_callback_url);
            Log.d("MyApp", "OAuthActivity_onCreate_CALLBACK_URL_" +CALLBACK_URL);
            //非同期処理
            new OAuthTask().execute();
    }

    //ブラウザから戻ってきた時に実行
    protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            Log.d("MyApp","OAuthActivity_onNewIntent_");
            //トークンの取得
            new TokenTask().execute(intent); 
    }

    //OAuthの処理
    public class OAuthTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... params) {
                Configuration conf = ConfigurationContext.getInstance();
                Log.d("MyApp","OAuthActivity_OAuthTask_doInBackground_");
                mOAuth = new OAuthAuthorization(conf);
                mOAuth.setOAuthConsumer(getString(R.string.consumer_key),getString(R.string.consumer_secret));
                try {
                    // A network request, which is why it runs in doInBackground and not on the
                    // main thread.
                    mReq = mOAuth.getOAuthRequestToken(CALLBACK_URL);
                    Log.d("MyApp","OAuthActivity_OAuthTask_mReq = mOAuth.getOAuthRequestToken(CALLBACK_URL)_");
                    String uri = mReq.getAuthorizationURL();
                    Intent mIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(uri));
                    startActivity(mIntent); 

                } catch (TwitterException e) {
                    Log.d("MyApp","OAuthActivity_OAuthTask_} catch (TwitterException e) {_"+e);
                          // On failure this clears token and token_secret, sets tweeted to false
                          // and getOAutherror to true, then goes back to SNSPostActivity. commit
                          // writes synchronously, which is acceptable on this background thread.
                          SharedPreferences pref = getSharedPreferences("access_token", MODE_PRIVATE);
                          SharedPreferences.Editor editor = pref.edit();
                          editor.putString("token", null);
                          editor.putString("token_secret", null);
                          editor.putBoolean("tweeted", false);
                          editor.putBoolean("getOAutherror", true);
                          editor.commit();
                          //設定画面へ戻る
                          Intent sIntent = new Intent(getApplicationContext(),SNSPostActivity.class);
                          startActivity(sIntent);
                    finish();
                   e.printStackTrace();
                }
                return null;
            }
    }

    //トークンの取得
    public class TokenTask extends AsyncTask<Intent, Void, AccessToken> {

            @Override
            protected AccessToken doInBackground(Intent... params) {
                Log.d("MyApp","OAuthActivity_AccessToken doInBackground_");
               // The intent passed to execute in onNewIntent.
               Intent intent = params[0];
                Uri uri = intent.getData();
                AccessToken token = null;
                // Only a URI starting with the callback URL is handled; any other intent leaves
                // the token null.
                if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
                    String verifier = uri.getQueryParameter("oauth_verifier");
                    try {
                        // The verifier is null if the query has no oauth_verifier; any exception
                        // here also yields a null token, and as in OAuthTask sets getOAutherror and
                        // goes back to SNSPostActivity.
                        token = mOAuth.getOAuthAccessToken(mReq, verifier);
                        Log.d("MyApp","OAuthActivity_TokenTask_token = mOAuth.getOAuthAccessToken(mReq, verifier);_");
                    } catch (Exception e) {
                        Log.d("MyApp","OAuthActivity_TokenTask_} catch (TwitterException e) {_"+e);
                        e.printStackTrace();
                        SharedPreferences.Editor editor = getSharedPreferences("access_token", MODE_PRIVATE).edit();
                        editor.putBoolean("getOAutherror", true);
                        editor.commit();
                        startActivity(new Intent(getApplicationContext(),SNSPostActivity.class));
                    }
                }
                return token;
            }

            //アクセストークン後にログイン画面への操作を行う為にpostExecuteを使う
            @Override
            protected void onPostExecute(AccessToken result) {
                Log.d("MyApp","OAuthActivity_onPostExecute_");
                 // Only a non-null token is saved, together with tweeted=true. A null result saves
                 // nothing and only logs.
                 if (result != null) {
                        Log.d("MyApp","OAuthActivity_onPostExecute_if (result != null) {");
                        SharedPreferences pref = getSharedPreferences("access_token", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("token", result.getToken());
                        editor.putString("token_secret", result.getTokenSecret());
                        editor.putBoolean("tweeted", true);
                          editor.commit();
                          //設定画面へ戻る
                          Intent sIntent = new Intent(getApplicationContext(),SNSPostActivity.class);
                          startActivity(sIntent);
                 } else {
                         Log.d("MyApp","OAuthActivity_onPostExecute_else_if (result != null) {");
                  }
                 // The activity finishes in both branches, so an intent that is not a callback
                 // ends the flow with no result stored.
                 OAuthActivity.this.finish();
            }
    }
}
