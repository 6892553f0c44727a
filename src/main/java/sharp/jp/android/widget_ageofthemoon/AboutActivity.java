/*
 * Shows a launch dialog each time the activity resumes, unless the one built earlier is still on
 * screen. The dialog's custom view has two equal buttons in a row and a full-width share button
 * below them. The first button opens a web page and finishes the activity. The second opens a help
 * dialog whose OK finishes the activity. The share button starts SNSPostActivity and leaves the
 * dialog in place. Cancelling the launch dialog also finishes the activity. The buttons act only
 * on ACTION_UP and consume every touch event.
 */
package sharp.jp.android.widget_ageofthemoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class AboutActivity extends Activity {
	/**
	 * Kept as a field so the second button's touch listener can reach it; each tap sets the title,
	 * icon, message and OK button again and builds a new dialog from it.
	 */
	private AlertDialog.Builder alertDialogBuilderWid;
	/** 表示中の起動ダイアログ */
	private AlertDialog alertDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * The dialog is built and shown here rather than in onCreate; a resume while it is still
	 * showing, such as returning from SNSPostActivity, keeps that one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("MyApp", "onResume");
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}

		//アプリアイコンクリック時メッセージ表示
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		//アプリアイコンクリック時メッセージ表示　SNS
		alertDialogBuilderWid = new AlertDialog.Builder(this);

		String message;
		String btn2;
		String posBtn;

		//ダイアログ初回起動メッセージ
		alertDialogBuilder.setTitle(this.getString(R.string.app_name));
		alertDialogBuilder.setIcon(R.drawable.icon);
		posBtn = this.getString(R.string.goto_shshow);
		btn2 = "使い方";
		message = this.getString(R.string.start_message);
		alertDialogBuilder.setMessage(message);

		//レイアウト組み込みSNS
		//SNS
		Button sharebutton = new Button(this);
        sharebutton.setText(this.getString(R.string.goto_sns));
        //
        LinearLayout linearLayoutbase = new LinearLayout(this);
        //Verticalにする
        linearLayoutbase.setOrientation(LinearLayout.VERTICAL);
		//レイアウト組み込み
		LinearLayout linearLayout = new LinearLayout(this);
		//Horizontalにする
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		//ボタン配置
		Button DevBtn = new Button(this);
		DevBtn.setText(posBtn);
		//レイアウト指定
		DevBtn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		//Viewの追加
		linearLayout.addView(DevBtn);

		//ボタン配置
		Button SelectBtn = new Button(this);
		SelectBtn.setText(btn2);
		//ビュー同士の間隔調整
        SelectBtn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		linearLayout.addView(SelectBtn);
		// 外側のレイアウトにbuttonlayoutを組み込み     
        linearLayoutbase.addView(linearLayout);
		//SNS
		//ビュー同士の間隔調整
        sharebutton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		//Viewの追加
		linearLayoutbase.addView(sharebutton);

		alertDialogBuilder.setView(linearLayoutbase);



		//メイン起動ダイアログのボタン1
        DevBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only ACTION_UP does anything, but true is returned for every action, so the
                // ACTION_DOWN that starts the gesture is accepted and the later ACTION_UP is still
                // delivered.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
					{	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        try {
                            String shshow = getString(R.string.start_makerappri_url);
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(shshow));
                            // The viewer starts in a new task and the activity finishes right
                            // after, so no About screen is left behind it.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            finish();
                        } catch (Exception e) {
                            // This fallback launch is outside the try, so an exception here is not
                            // caught.
                            String market = getString(R.string.start_makerappri_url_in_googlepley);
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            finish();
                        }
					} else{
						Uri uri = Uri.parse(getString(R.string.start_appri_url_in_web));
						Intent intent_link = new Intent(Intent.ACTION_VIEW, uri);
						intent_link.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent_link);
						finish();
					}
                        break;
					}
					default:
				}
				return true;
			}
		});
		//メイン起動ダイアログのボタン2
		SelectBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					{
						alertDialogBuilderWid.setTitle(getString(R.string.app_name));
						alertDialogBuilderWid.setIcon(R.drawable.icon_cap_3linehome);
						//見やすい様に改行
						String message = "Feel UXをご利用の場合は、ウィジェットパークを選択し長押しでウィジェットとして『MOON CLOCK WIDGET』を指定します。\n\n"
								+ "それ以外のホームをご利用の場合は一般的にホーム画面にて長押しを行いますとウィジェットの選択を行うことが出来ます。";
						alertDialogBuilderWid.setMessage(message);
						alertDialogBuilderWid.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});

						// A new help dialog is created on every tap and appears above the launch
						// dialog; its OK button ends the activity.
						alertDialogBuilderWid.create().show();
						break;
					}
					default:
				}
				return true;
			}
		});
		//SNSボタン
		sharebutton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					{
						// The activity is not finished here, so returning from SNSPostActivity
						// calls onResume, which finds the dialog still showing.
						Intent intent = new Intent(AboutActivity.this, SNSPostActivity.class);
						startActivity(intent);
						break;
					}
					default:
				}
				return true;
			}
		});

		//Cancel用
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// The activity sets no content view of its own, so when the dialog is cancelled by
				// the back key or a tap outside, the activity is closed.
				finish();
			}
		});

		// Stored in the field so the next onResume can tell whether this dialog is still showing.
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}


}
