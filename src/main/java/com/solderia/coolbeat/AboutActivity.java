/*
 * Shows the about screen: links to the agreement and privacy pages, two mail actions, and the
 * stored account details. Each button opens another activity or a chooser from its listener. The
 * back key is ignored, so the on-screen back button is the only exit, and it relaunches
 * LoadingActivity before finishing this one. The email and id labels are hidden when PrefsManager
 * holds no usable value.
 */
package com.solderia.coolbeat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.files.PrefsManager;

import com.solderia.coolbeat.widget.Label;

public class AboutActivity extends Activity
{
	/**
	 * Left empty so the system back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		ImageView backButton = findViewById(R.id.backButton);

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This starts LoadingActivity again instead of just finishing. Because of
				// finish(), this screen does not stay on the back stack.
				Intent intent = new Intent(AboutActivity.this, LoadingActivity.class);

				startActivity(intent);

				finish();
			}
		});

		final com.solderia.coolbeat.widget.Button userAgreementButton = (com.solderia.coolbeat.widget.Button) findViewById(R.id.userAgreementButton);

		userAgreementButton.setListener(new com.solderia.coolbeat.widget.Button.ButtonListener()
		{
			@Override
			public void onClick(com.solderia.coolbeat.widget.Button btn)
			{
				Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);

				// WebViewActivity reads showType; this button passes 1, and the privacy-policy
				// button passes 2.
				intent.putExtra("showType", 1);

				startActivity(intent);
			}

			@Override
			public void onCheckedChange(com.solderia.coolbeat.widget.Button btn, boolean checked)
			{
			}
		});

		final com.solderia.coolbeat.widget.Button privacyPolicyButton = (com.solderia.coolbeat.widget.Button) findViewById(R.id.privacyPolicyButton);

		privacyPolicyButton.setListener(new com.solderia.coolbeat.widget.Button.ButtonListener()
		{
			@Override
			public void onClick(com.solderia.coolbeat.widget.Button btn)
			{
				Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);

				intent.putExtra("showType", 2);

				startActivity(intent);
			}

			@Override
			public void onCheckedChange(com.solderia.coolbeat.widget.Button btn, boolean checked)
			{
			}
		});

		final com.solderia.coolbeat.widget.Button complainButton = (com.solderia.coolbeat.widget.Button) findViewById(R.id.complainButton);

		complainButton.setListener(new com.solderia.coolbeat.widget.Button.ButtonListener()
		{
			@Override
			public void onClick(com.solderia.coolbeat.widget.Button btn)
			{
				Uri uri = Uri.parse("mailto:contact@mail.example");

				String[] email = {"contact@mail.example"};

				// SENDTO with a mailto URI limits the handlers to mail apps. The same address is
				// also passed as a CC extra.
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

				intent.putExtra(Intent.EXTRA_CC, email);

				intent.putExtra(Intent.EXTRA_SUBJECT, "个人信息安全投诉/举报");

				// The chooser makes the user pick a mail app each time, with fixed subject text
				// already filled in.
				AboutActivity.this.startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
			}

			@Override
			public void onCheckedChange(com.solderia.coolbeat.widget.Button btn, boolean checked)
			{
			}
		});

		final com.solderia.coolbeat.widget.Button logoffButton = (com.solderia.coolbeat.widget.Button) findViewById(R.id.logoffButton);

		logoffButton.setListener(new com.solderia.coolbeat.widget.Button.ButtonListener()
		{
			@Override
			public void onClick(com.solderia.coolbeat.widget.Button btn)
			{
				Uri uri = Uri.parse("mailto:contact@mail.example");

				String[] email = {"contact@mail.example"};

				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

				intent.putExtra(Intent.EXTRA_CC, email);

				// This is built the same way as the complaint mail; only the subject text differs.
				intent.putExtra(Intent.EXTRA_SUBJECT, "玩酷电音-登录信息注销/清除申请");

				AboutActivity.this.startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
			}

			@Override
			public void onCheckedChange(com.solderia.coolbeat.widget.Button btn, boolean checked)
			{
			}
		});

		final Label userEmailLabel = findViewById(R.id.userEmailLabel);

		// A null default means the label is shown only once an email has been stored.
		String email = PrefsManager.getInstance().getString("email", null);

		if(email != null)
		{
			userEmailLabel.setVisibility(View.VISIBLE);

			userEmailLabel.setText(email);
		}
		else
		{
			userEmailLabel.setVisibility(View.GONE);
		}

		final Label userIdLabel = findViewById(R.id.userIdLabel);

		int id = PrefsManager.getInstance().getInt("id", -1);

		// A missing id gives -1, so the label is hidden; a stored 0 or a negative id hides it too.
		if(id > 0)
		{
			userIdLabel.setVisibility(View.VISIBLE);

			userIdLabel.setText(String.valueOf(id));
		}
		else
		{
			userIdLabel.setVisibility(View.GONE);
		}
	}
}
