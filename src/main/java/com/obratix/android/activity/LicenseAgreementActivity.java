/*
 * Shows license text from the license.txt asset, with the placeholders GameName and CPName
 * replaced by values from SdkConfig, and asks the user to agree. Agree stores true for the uid in
 * AgreementStore, while disagree and the close icon store false. Each then ends the activity with
 * a result code chosen from the IN_TYPE extra, so the caller can tell which login flow the answer
 * belongs to. Back is ignored, so the user must use one of the three buttons.
 */
package com.obratix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obratix.android.api.SdkConfig;
import com.obratix.android.model.AgreementStore;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.ResourceIds;

import java.io.IOException;
import java.io.InputStream;

public class LicenseAgreementActivity extends BaseActivity {

	public static final String UID = "UID";
	public static final String IN_TYPE = "IN_TYPE";
	public static final String IN_TYPE_USER_LOGIN = "IN_TYPE_USER_LOGIN";
	public static final String IN_TYPE_TOUR_LOGIN = "IN_TYPE_TOUR_LOGIN";
	public static final String IN_TYPE_TOUR_AUTO_LOGIN = "IN_TYPE_TOUR_AUTO_LOGIN";
	public static final String IN_TYPE_USER_AUTO_LOGIN = "IN_TYPE_USER_AUTO_LOGIN";
	/**
	 * Codes come in agree/disagree pairs per entry type, 1001 to 1008, and the odd code of each
	 * pair means agree.
	 */
	public static final int USER_LOGIN_RESULT_AGREE = 1001;
	public static final int USER_LOGIN_RESULT_DISAGREE = 1002;
	public static final int TOUR_AUTO_LOGIN_RESULT_AGREE = 1003;
	public static final int TOUR_AUTO_LOGIN_RESULT_DISAGREE = 1004;
	public static final int TOUR_LOGIN_RESULT_AGREE = 1005;
	public static final int TOUR_LOGIN_RESULT_DISAGREE = 1006;
	public static final int USER_AUTO_LOGIN_RESULT_AGREE = 1007;
	public static final int USER_AUTO_LOGIN_RESULT_DISAGREE = 1008;
	private AgreementStore agreementStore;
	private String inType;
	private String uid;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceIds.LayoutRes.obratixActivityLicense);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			inType = extras.getString(IN_TYPE);
			uid = extras.getString(UID);
		}
		// The store is created before any button can be pressed, since all three listeners write
		// to it.
		agreementStore=new AgreementStore(this);

		TextView content = (TextView) findViewById(ResourceIds.IdRes.obratixLicenseContent);
		String licenseString = readAssetText(LicenseAgreementActivity.this,
				"license.txt");

		// replace swaps every occurrence, so "Welcome to GameName" with gameName "X" becomes
		// "Welcome to X".
		licenseString = licenseString.replace("GameName", SdkConfig.gameName);
		licenseString = licenseString.replace("CPName", SdkConfig.cpName);

		content.setText(licenseString);
		Button agreeButton = (Button) findViewById(ResourceIds.IdRes.obratixLicenseAgree);
		agreeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				agreementStore.setAgreed(uid,true);
				finishWithResult(true);
			}
		});

		Button disagreeButton = (Button) findViewById(ResourceIds.IdRes.obratixLicenseDisagree);
		disagreeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				agreementStore.setAgreed(uid,false);
				finishWithResult(false);
			}
		});
		ImageView closeImageButton = (ImageView) findViewById(ResourceIds.IdRes.obratixTitleClose);
		closeImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				agreementStore.setAgreed(uid,false);
				finishWithResult(false);
			}
		});
	}

	private void finishWithResult(boolean result) {
		// An inType outside the four cases leaves the code at -1, which equals Activity.RESULT_OK.
		int resultCode = -1;
		switch (inType) {
		case IN_TYPE_USER_LOGIN:
			resultCode = result ? USER_LOGIN_RESULT_AGREE
					: USER_LOGIN_RESULT_DISAGREE;
			break;
		case IN_TYPE_USER_AUTO_LOGIN:
			resultCode = result ? USER_AUTO_LOGIN_RESULT_AGREE
					: USER_AUTO_LOGIN_RESULT_DISAGREE;
			break;
		case IN_TYPE_TOUR_AUTO_LOGIN:
			resultCode = result ? TOUR_AUTO_LOGIN_RESULT_AGREE
					: TOUR_AUTO_LOGIN_RESULT_DISAGREE;
			break;
		// Example: entering with IN_TYPE_TOUR_LOGIN and agreeing gives 1005, while disagreeing
		// gives 1006.
		case IN_TYPE_TOUR_LOGIN:
			resultCode = result ? TOUR_LOGIN_RESULT_AGREE
					: TOUR_LOGIN_RESULT_DISAGREE;
			break;
		default:
			break;
		}
		setResult(resultCode);
		finish();
	}

	@Override
	public void onBackPressed() {
		// 返回键不关闭协议界面，必须选择同意或不同意
	}

	private String readAssetText(Context context, String fileName) {

		InputStream is;
		try {
			// The asset manager is tried first; if that throws, the file is looked up as a
			// classpath resource under assets/ through this activity's class loader.
			try {
				is = context.getAssets().open(fileName);
			} catch (IOException e) {
				is = context.getClass().getClassLoader()
						.getResourceAsStream("assets/" + fileName);
			}
			// The buffer is sized from available() and filled by one read, then decoded as UTF-8;
			// any exception on the way returns a fixed error text that is shown in place of the
			// license.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();

			return new String(buffer, "utf-8");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
			return "读取错误，请检查文件名";
		}

	}

}
