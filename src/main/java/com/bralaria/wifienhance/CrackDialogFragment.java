package com.bralaria.wifienhance;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.beltevex.wifienhance.R;
import com.umeng.analytics.MobclickAgent;
import com.bralaria.utils.CommonUtil;
import com.bralaria.utils.ad.IAdManagerProvider;
import com.bralaria.wificrack.util.a.AdManager;

public final class CrackDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	AdManager adManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL,
				android.R.style.Theme_Black);
		adManager = ((IAdManagerProvider)getActivity()).getAdManager();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialogBuilder = null;
		if (CommonUtil.isHoneycombOrHigher()) {
			dialogBuilder = new AlertDialog.Builder(getActivity(),
					R.style.CompatDialog);
		} else {
			dialogBuilder = new AlertDialog.Builder(getActivity());
		}
		AlertDialog dialog = dialogBuilder
				.setTitle("机会只给肯付出的人")
				.setMessage(
						"第一次使用需要激活.")
				.setNegativeButton("取消", this)
				.setPositiveButton("去激活", this).create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			((MainActivity)getActivity()).isToShowOffer=true;
			adManager.showOfWall(getActivity());
			Toast.makeText(getActivity(), "安装一个应用即可激活", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(getActivity());
	}
}
