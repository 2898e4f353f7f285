package com.bralaria.wifienhance;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.beltevex.wifienhance.R;
import com.bralaria.utils.ad.AdManagerImpl;
import com.bralaria.wifienhance.otto.BusProvider;
import com.bralaria.wifienhance.otto.EnhancedEvent;
import com.bralaria.wifienhance.otto.RefreshLevelEvent;
import com.bralaria.wifienhance.otto.SignalLevelEvent;
import com.bralaria.wifienhance.widget.ArcProgressBar;
import com.bralaria.wifienhance.widget.NumProgressBar;

public class MainFragment extends Fragment implements View.OnClickListener,
		ArcProgressBar.OnStepOverListener {

	private NumProgressBar actualProgress;

	private NumProgressBar fantasyProgress;

	private ArcProgressBar arcProgressBar;

	private TextView runningStep;

	private Button switchBtn;

	private String[] messageStrings;

	private int signalLevelTransient;

	private int fantasyLevel;

	private static final boolean ONLY_WIFI = true;

	private boolean isNetWorkAvailable;
	
	MainActivity mainActivity;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		messageStrings = getResources().getStringArray(R.array.running_steps);
		mainActivity = (MainActivity)getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wifi_enhancer,
				container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		actualProgress = (NumProgressBar) view
				.findViewById(R.id.actual_progress);
		fantasyProgress = (NumProgressBar) view
				.findViewById(R.id.fantasy_progress);
		arcProgressBar = (ArcProgressBar) view.findViewById(R.id.arc_progress);
		runningStep = (TextView) view.findViewById(R.id.running_step);
		switchBtn = (Button) view.findViewById(R.id.btn_switch);
		switchBtn.setOnClickListener(this);
		arcProgressBar.setOnStepOverListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getDefaultInstance().register(this);
		if (!AdManagerImpl.forCheck(getActivity())) {
			AdManagerImpl.getInstance(getActivity()).addBannerToActivity(getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getDefaultInstance().unregister(this);
	}

	@Subscribe
	public void onSignalLevel(SignalLevelEvent event) {
		if (event.isNetWorkAvailable != null) {
			isNetWorkAvailable = event.isNetWorkAvailable;
			if (!isNetWorkAvailable) {
				Toast.makeText(getActivity(), "请先连接WiFi网络.", Toast.LENGTH_LONG)
						.show();
			}
		}

		if (event.isEnhanced) {
			arcProgressBar.complete();
			actualProgress.setProgress(event.fantasyLevel);
			fantasyProgress.setProgress(event.fantasyLevel);
		} else {
			signalLevelTransient = event.signalLevel;
			fantasyLevel = event.fantasyLevel;
			actualProgress.setProgress(signalLevelTransient);
			fantasyProgress.setProgress(fantasyLevel);
		}
	}

	@Override
	public void onClick(View view) {
		if (!isNetWorkAvailable) {
			Toast.makeText(getActivity(), "请先连接WiFi网络.", Toast.LENGTH_LONG)
					.show();
		} else if (arcProgressBar.isStarted()) {
			((MainActivity)getActivity()).isEnhanced=false;
			arcProgressBar.reset();
			BusProvider.getDefaultInstance().post(new RefreshLevelEvent());
			switchBtn.setText(R.string.btn_enhance);
			Toast.makeText(getActivity(), "已退出信号增强.", Toast.LENGTH_LONG).show();
		} else if (!mainActivity.isForCheck() && !mainActivity.getAdManager().isUnlocked()) {
			 new CrackDialogFragment().show(getFragmentManager(), "crack");
		} else {
			switchBtn.setVisibility(View.INVISIBLE);
			switchBtn.setEnabled(false);
			arcProgressBar.start();
		}
	}

	@Override
	public void onStep(int nowStep) {
		runningStep.setText(messageStrings[nowStep]);
		if (nowStep == 0) {
			return;
		}
		int gap = fantasyLevel - signalLevelTransient;
		int leftStep = messageStrings.length - nowStep;
		int splitGap = gap / leftStep;
		if(splitGap==0){
			splitGap = gap;
		}
		signalLevelTransient = actualProgress.getProgress() + splitGap;
		if (signalLevelTransient > fantasyLevel) {
			signalLevelTransient = fantasyLevel;
		}
		actualProgress.setProgress(signalLevelTransient);
	}

	@Override
	public void onStepOver() {
		((MainActivity)getActivity()).isEnhanced=true;
		switchBtn.setEnabled(true);
		switchBtn.setText(R.string.btn_cancle_enhance);
		switchBtn.setVisibility(View.VISIBLE);
		runningStep.setText(R.string.enhanced);
		BusProvider.getDefaultInstance().post(new EnhancedEvent(true));
	}

}
