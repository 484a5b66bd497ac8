package app.dialog;

import app.info.AboutFragment;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cynorex.papp.InfoItemDetailActivity;
import com.cynorex.papp.R;

import app.callback.ApiCallback;

import app.model.ClientSession;

import app.util.AppLog;
import app.util.AppUtils;
import app.util.LocalHttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Full-screen dialog that runs a local HTTP server and advertises it over DNS-SD while the dialog
 * is visible. It lists each client session that reports in. On dismiss the callback always
 * receives null.
 */
public class WorkOnPcDialog extends DialogFragment {
	/**
	 * Holds ClientSession objects in arrival order. A session already present (by equals) is
	 * replaced in place rather than appended.
	 */
	private final List devices = new ArrayList<>();
	private ApiCallback<Void> callback;
	private LocalHttpServer webServer;
	private TextView statusView;
	private AnimatorSet loadingAnimator;

	private NsdManager nsdManager;
	private NsdManager.RegistrationListener registrationListener;
	/** Key of the shown address; only a browser that opened it is served. */
	private final String accessKey = new BigInteger(64, new SecureRandom()).toString(32);

	public static void show(FragmentManager fragmentManager, ApiCallback<Void> callback) {
		WorkOnPcDialog dialog = new WorkOnPcDialog();
		dialog.callback = callback;
		dialog.show(fragmentManager, "WorkOnPCDialog");
	}

	/**
	 * With useIPv4 true, returns an IPv4 address, preferring one that starts with "192".
	 * Otherwise returns the first IPv6 address, upper-cased and without its "%scope" suffix.
	 * Addresses starting with "127" are skipped. Returns "" if nothing matches or enumeration
	 * throws, including useIPv4 false with no IPv6 address.
	 */
	public static String getLocalAddress(boolean useIPv4) {
		String sAddr = "";
		try {
			//enumerate network interfaces
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				//enumerate addresses of current interface
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					String hostAddress = addr.getHostAddress();
					// Any address text containing ':' is treated as IPv6.
					boolean isIPv4 = hostAddress.indexOf(':') < 0;

					if (hostAddress.startsWith("127")) {
						continue;
					}
					//if useIPv4=true then get an IPv4 address, preferring one starting with 192
					if (useIPv4) {
						if (isIPv4) {
							if (!AppUtils.isNotBlank(sAddr) ||
									!sAddr.startsWith("192") && hostAddress.startsWith("192")) {
								sAddr = hostAddress;
							}
						}
					}
					//if useIPv4=false then return the first IPv6 address
					else {
						if (!isIPv4) {
							// Example: "fe80::1a2b%wlan0" becomes "FE80::1A2B".
							int delim = hostAddress.indexOf('%');  // drop IPv6 scope suffix
							return delim < 0 ? hostAddress.toUpperCase() : hostAddress.substring(0, delim).toUpperCase();
						}
					}
				}

			}
		} catch (Exception e) {
			//ignored
		}
		return sAddr;
	}

	private void onBackClicked(View v) {
		dismiss();
	}

	private void onCloseClicked(View v) {
		dismiss();
	}

	private void addOrUpdateDevice(ClientSession device) {
		// Only a device not seen before ends the loading animation, so it stops once the first
		// client appears.
		if (!devices.contains(device)) {
			if (loadingAnimator != null) {
				loadingAnimator.end();
			}
			devices.add(device);
		} else {
			devices.set(devices.indexOf(device), device);
		}
		updateDeviceList();
	}

	private void postDeviceUpdate(final ClientSession device) {
		// The device list and statusView are touched only on the UI thread, whatever thread the
		// session listener fires on.
		getActivity().runOnUiThread(() -> addOrUpdateDevice(device));
	}

	/**
	 * Rebuilds the full text on every change. Each device gets one entry, plus an indented session
	 * id line when the id is non-blank, and a blank line between entries.
	 */
	private void updateDeviceList() {
		StringBuilder builder = new StringBuilder();
		for (ClientSession device : (List<ClientSession>) devices) {
			builder.append(getActivity().getString(R.string.label_printer_item, device.formatTime(), device.getHost()));
			if (AppUtils.isNotBlank(device.getSessionId())) {
				builder.append("\n  (").append(device.getSessionId()).append(")");
			}
			builder.append("\n").append("\n");
		}
		statusView.setText(builder.toString());
	}

	/**
	 * Undoes what onResume sets up: stops the server if it is running and withdraws the DNS-SD
	 * registration.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (webServer != null && webServer.isAlive()) {
			webServer.stop();
		}
		if (nsdManager != null) {
			try {
				nsdManager.unregisterService(registrationListener);
			} catch (IllegalArgumentException e) {
				AppLog.printException(e);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Must equal the port shown in the URL text built in onCreateView; both are 8080.
		int currentPort = 8080;
		webServer = new LocalHttpServer(getActivity(), accessKey);
		webServer.setCallback(this::postDeviceUpdate);
		try {
			webServer.startServer();
			// Only a running server is advertised.
			registerService(currentPort);
		} catch (IOException e) {
			AppLog.printException(e);
			statusView.setText(R.string.error_GenericError);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (callback != null) {
			callback.onResult(null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.logOnCreate(getClass().getSimpleName());
		setStyle(STYLE_NORMAL, R.style.FullscreenDialog);
		setCancelable(false);
	}

	/**
	 * Advertises the given port as an "_http._tcp" service. The listener is kept in a field
	 * because unregisterService must receive the same listener instance that was registered.
	 */
	public void registerService(int port) {
		// Create the NsdServiceInfo object, and populate it.
		NsdServiceInfo serviceInfo = new NsdServiceInfo();

		// The name is subject to change based on conflicts
		// with other services advertised on the same network.
		serviceInfo.setServiceName("PApp Web");
		serviceInfo.setServiceType("_http._tcp");
		serviceInfo.setPort(port);

		nsdManager = (NsdManager) getActivity().getSystemService(Context.NSD_SERVICE);

		registrationListener = new NsdManager.RegistrationListener() {
			@Override
			public void onServiceRegistered(NsdServiceInfo registeredService) {
				// Log the registered service name. Android may have changed it in order to
				// resolve a conflict with the name initially requested.
				AppLog.info(registeredService.getServiceName());
			}

			@Override
			public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
			}

			@Override
			public void onServiceUnregistered(NsdServiceInfo arg0) {
				// Service has been unregistered.  This only happens when you call
				// NsdManager.unregisterService() and pass in this listener.
			}

			@Override
			public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
			}
		};

		nsdManager.registerService(
				serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
	}

	private void openInfoDetail(DialogInterface dialog, int which) {
		Intent infoIntent = new Intent(getContext(), InfoItemDetailActivity.class);
		infoIntent.putExtra("item_pos", AboutFragment.faqItemId);
		getActivity().startActivity(infoIntent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logOnCreateView(getClass().getSimpleName());
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_dialog_workonpc, container, false);

		Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		AppUtils.applyToolbarDefaults(toolbar);
		toolbar.setTitle(R.string.title_work_on_pc);
		toolbar.setNavigationOnClickListener((v) -> onBackClicked(v));
		toolbar.inflateMenu(R.menu.profil_overview_pc);
		toolbar.setOnMenuItemClickListener(menuItem -> {
				if (menuItem.getItemId() == R.id.action_info) {
					AppUtils.createAlertBuilder(getActivity())
							.setTitle(R.string.action_work_on_title).setMessage(R.string.action_work_on_info)
							.setPositiveButton(R.string.title_details, (dialog, which) -> openInfoDetail(dialog, which))
							.setNegativeButton(R.string.action_ok, null)
							.show();
				}
				return false;
		});

		statusView = rootView.findViewById(R.id.dialog_status_text);

		// Passing true makes the shown URL use an IPv4 address; the address is "" if none was
		// found. The URL carries the key that the server asks for.
		String currentAddress = getLocalAddress(true);
		int currentPort = 8080;
		TextView urlText = rootView.findViewById(R.id.dialog_url_text);
		urlText.setText(getString(R.string.printer_dialog_url, currentAddress, String.valueOf(currentPort)) + "/?key=" + accessKey);

		rootView.findViewById(R.id.closeButton).setOnClickListener(this::onCloseClicked);

		ImageView loadingIcon = rootView.findViewById(R.id.statusLoadingIcon);
		// Runs until the first new device reaches addOrUpdateDevice.
		loadingAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(loadingIcon.getContext(), R.animator.loading_animation);
		loadingAnimator.setTarget(loadingIcon);
		loadingAnimator.start();

		return rootView;
	}
}
