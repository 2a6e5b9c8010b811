/*
 * Lists demo devices fetched as XML from a web address and, when the user confirms one, stores its
 * site, device and camera records in the local database. A background thread downloads the list,
 * follows one HTML meta-refresh redirect, parses it into mQueryDemoSiteList and posts the result
 * to the UI thread, which mirrors each entry into mDemoSiteList for the two-line list adapter. A
 * confirmed pick first checks the database for an existing site name, or for an existing device
 * with the same address and control port, then contacts the device: type 0 devices through
 * HYDeviceController, whose event callbacks count and collect camera infos, others through
 * DraririxDeviceInfo. On success addDemoDeviceToDb writes the records and closes the activity; on
 * failure a toast is shown and the progress dialog dismissed. mSelectedItem, mItraceDevice,
 * mItraceCameraList and mDialog are shared between these steps, so the list must be loaded and an
 * item selected before a device check starts.
 */
package com.ralretix.itrace.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ralretix.itrace.communication.HYConnectionAddress;
import com.ralretix.itrace.communication.controllers.HYCameraController;
import com.ralretix.itrace.communication.controllers.HYDeviceController;
import com.ralretix.itrace.communication.controllers.HYDeviceControllerEvents;
import com.ralretix.itrace.settings_helper.NoSSLv3SocketFactory;
import com.ralretix.itrace.settings_helper.XmlDemoDeviceParser;
import com.ralretix.itrace.util.Logger;
import com.ralretix.itrace_db.DbItraceCamera;
import com.ralretix.itrace_db.DbItraceDevice;
import com.ralretix.itrace_db.DbItraceSite;
import com.ralretix.itrace_db.ItraceDataSource;
import com.ralretix.itrace_db.ItraceDatabaseManager;

import de.fenlenex.itraceheitelcommlib.domain.CamServer;
import de.fenlenex.itraceheitelcommlib.viewer.DraririxDeviceInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import static com.ralretix.itrace_db.DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_CAMDISK;
import static com.ralretix.itrace_db.DbItraceDevice.eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2;

public class DemoDeviceActivity extends ListActivity implements HYDeviceControllerEvents {
	private final static String TAG = "itrace_Settings";
	/**
	 * Same object as this; held so the background download thread can post back to the UI thread
	 * and reach resources.
	 */
	private Activity mActivty;
	private ItraceDataSource mDataSource;
	/**
	 * Parsed demo devices in server order; row positions match this list, so a clicked position
	 * indexes straight into it. Filled on the download thread before the success callback is
	 * posted.
	 */
	private List<XmlDemoDeviceParser.DemoDevice> mQueryDemoSiteList = null;
	/**
	 * Camera records built from the device's camera infos; written to the database in
	 * addDemoDeviceToDb only for type 0 devices.
	 */
	private List<DbItraceCamera> mItraceCameraList;
	/**
	 * Row maps with keys name and site_name, bound to the adapter; rebuilt from mQueryDemoSiteList
	 * after each successful download.
	 */
	ArrayList<Map<String, String>> mDemoSiteList;
	SimpleAdapter mAdapter;
	/**
	 * Progress dialog currently shown; replaced by a new one when a device check starts, so later
	 * dismiss calls act on the newest dialog.
	 */
	ProgressDialog mDialog;
	/**
	 * Row position of the last clicked entry; stays -1 until a row is clicked, which
	 * addSelectedItem treats as nothing selected.
	 */
	private int mSelectedItem = -1;

	/**
	 * Device built from the selected entry while its cameras are queried; its id is read when the
	 * camera records are created.
	 */
	private DbItraceDevice mItraceDevice;
	private HYDeviceController mHYDevice;
	/**
	 * Count of single camera-info events since the last connect, shown in the progress text.
	 */
	private int mNumCamInfosReceived;
	/**
	 * Written from the camera-info callback and read on the UI thread, hence the synchronized
	 * setter.
	 */
	private String mProgressMessage = "";

	/**
	 * Shared by both confirmation buttons; only yes starts adding the selected entry, while no
	 * just closes the dialog.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					addSelectedItem();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivty = this;
		mDataSource = ItraceDatabaseManager.getDataSoure();
		mQueryDemoSiteList = new ArrayList<>();
		mDemoSiteList = new ArrayList<>();

		String[] from = { "name", "site_name" };
		mAdapter = new SimpleAdapter(this, mDemoSiteList, android.R.layout.simple_list_item_2, from, new int[] { android.R.id.text1, android.R.id.text2 });
		setListAdapter(mAdapter);

		mDialog = new ProgressDialog(mActivty);
		mDialog.setMessage(getResources().getString(R.string.getting_demo_sites));
		mDialog.setCancelable(false);
		mDialog.show();

		requestDemoSites();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mDialog != null) {
			mDialog.dismiss();
		}

		if (mHYDevice != null) {
			mHYDevice.disconnect();
		}
	}

	/**
	 * Remembers the position and asks for confirmation; the actual add happens in addSelectedItem
	 * through the dialog listener.
	 */
	@Override protected void onListItemClick(ListView l, View v, int position, long id) {
		mSelectedItem = position;
		XmlDemoDeviceParser.DemoDevice dd = mQueryDemoSiteList.get(mSelectedItem);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.demo_sites_add_confirm) + " " + dd.getName())
				.setTitle(R.string.demo_sites_add_confirm_title)
				.setPositiveButton(getResources().getString(android.R.string.yes), dialogClickListener)
				.setNegativeButton(getResources().getString(android.R.string.no), dialogClickListener);
		builder.show();
	}

	/**
	 * Rejects the entry if its site name already exists or a device with the same address and
	 * control port is stored, showing a toast in either case. Otherwise builds mItraceDevice and
	 * starts an asynchronous check; the database is written only once that check reports back.
	 */
	private void addSelectedItem() {
		if (mSelectedItem >= 0) {
			XmlDemoDeviceParser.DemoDevice dd = mQueryDemoSiteList.get(mSelectedItem);

			DbItraceSite existingSite = mDataSource.findSite(dd.getSiteName());
			if (existingSite != null) {
				Toast.makeText(this, getResources().getString(R.string.demo_sites_site_exists), Toast.LENGTH_LONG).show();
			}
			else {
				DbItraceDevice existingDevice = mDataSource.findDeviceByIpAndCtrlPort(dd.getAddress(), dd.getCtrlPort());
				if (existingDevice != null) {
					Toast.makeText(this, getResources().getString(R.string.demo_sites_device_exists), Toast.LENGTH_LONG).show();
				}
				else {
					// a new demo device
					mItraceCameraList = new ArrayList<>();
					mItraceDevice = new DbItraceDevice();
					mItraceDevice.setName(dd.getName());
					mItraceDevice.setAddress(dd.getAddress());
					mItraceDevice.setControlPort(dd.getCtrlPort());
					mItraceDevice.setRtspPort(dd.getRtspPort());
					// Device type 0 maps to DEVICE_TYPE_FASTTRACE_2 and any other value to
					// DEVICE_TYPE_CAMDISK; addDemoDeviceToDb applies the same rule.
					mItraceDevice.setDeviceType(dd.getDeviceType() == 0 ? DEVICE_TYPE_FASTTRACE_2 : DEVICE_TYPE_CAMDISK);
					mItraceDevice.setUsername(dd.getUsername());
					mItraceDevice.setPassword(dd.getPassword());

					if (mItraceDevice.getDeviceType() == DEVICE_TYPE_FASTTRACE_2) {
						/*
						Connect to the device in order to download all camera infos before
						the device is stored.
						 */
						HYConnectionAddress connectionAddress = new HYConnectionAddress(mItraceDevice.getAddress(), mItraceDevice.getUsername(), mItraceDevice.getPassword(), mItraceDevice.getControlPort(), mItraceDevice.getRtspPort());
						// The activity registers itself as the event sink, so the connect result
						// and the camera infos arrive through the OnHydra callbacks below.
						mHYDevice = new HYDeviceController(this, true);
						mHYDevice.connect(connectionAddress);
					}
					else {
						CamServer cs = new CamServer();
						// Host is the address and control port joined by a colon, e.g. address
						// host and port 8080 give host:8080.
						cs.setHost(mItraceDevice.getAddress() + ":" + mItraceDevice.getControlPort());
						cs.setName(mItraceDevice.getName());
						cs.setUsername(mItraceDevice.getUsername());
						cs.setPassword(mItraceDevice.getPassword());

						DraririxDeviceInfo htInfo = new DraririxDeviceInfo(null);
						// Any of the three outcomes ends the check: received info stores the
						// device, while a connect or credential failure shows the failure toast.
						htInfo.requestAsync(cs, new DraririxDeviceInfo.DraririxDeviceInfoListener() {
							@Override
							public void OnInfoReceived() {
								addDemoDeviceToDb();
							}

							@Override
							public void OnConnectFailed() {
								deviceConnectFailed();
							}

							@Override
							public void OnCredentialsFailed() {
								deviceConnectFailed();
							}
						});
					}

					// Shown after the request is started; the callbacks dismiss it on failure, or
					// the activity finishes on success.
					mDialog = new ProgressDialog(this);
					mDialog.setMessage(getResources().getString(R.string.device_check_starting));
					mDialog.setCancelable(false);
					mDialog.show();
				}
			}
		}
	}

	/**
	 * Looks the site and device up again and creates each only when missing, so the device is
	 * stored under the site's id. For type 0 the collected camera list replaces the device's
	 * cameras and the controller is disconnected; then the activity finishes.
	 */
	private void addDemoDeviceToDb() {
		XmlDemoDeviceParser.DemoDevice dd = mQueryDemoSiteList.get(mSelectedItem);
		DbItraceSite existingSite = mDataSource.findSite(dd.getSiteName());
		if (existingSite == null) {
			existingSite = new DbItraceSite();
			existingSite.setName(dd.getSiteName());
			mDataSource.addSite(existingSite);
		}

		DbItraceDevice existingDevice = mDataSource.findDeviceByIpAndCtrlPort(dd.getAddress(), dd.getCtrlPort());
		if (existingDevice == null) {
			// a new itrace device
			existingDevice = new DbItraceDevice();
			existingDevice.setName(dd.getName());
			existingDevice.setAddress(dd.getAddress());
			existingDevice.setControlPort(dd.getCtrlPort());
			existingDevice.setRtspPort(dd.getRtspPort());
			existingDevice.setDeviceType(dd.getDeviceType() == 0 ? DEVICE_TYPE_FASTTRACE_2 : DEVICE_TYPE_CAMDISK);
			existingDevice.setUsername(dd.getUsername());
			existingDevice.setPassword(dd.getPassword());
			existingDevice.setSiteId(existingSite.getId());
			mDataSource.addDevice(existingDevice, existingDevice.getSiteId());
		}

		// Only type 0 devices went through HYDeviceController, so only they have a camera list and
		// an open controller.
		if (dd.getDeviceType() == 0) {
			mDataSource.replaceCamerasOfDevice(mItraceCameraList, existingDevice.getId());
			mHYDevice.disconnect();
		}
		finish();
	}

	/**
	 * Mirrors each parsed device into a row map in the same order, keeping row positions aligned
	 * with mQueryDemoSiteList.
	 */
	private void rebuildDemoSites() {
		mDemoSiteList.clear();
		for (XmlDemoDeviceParser.DemoDevice d : mQueryDemoSiteList) {
			mDemoSiteList.add(putData(d.getName(), d.getSiteName()));
		}
	}

	private HashMap<String, String> putData(String name, String siteName) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("name", name);
		item.put("site_name", siteName);
		return item;
	}

	/**
	 * Runs on the UI thread and dismisses the loading dialog before refreshing the rows.
	 */
	private void onDemoSitesRequestSuccess() {
		mDialog.dismiss();
		rebuildDemoSites();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Posts its work to the UI thread itself, so it may also be called straight from the download
	 * thread.
	 */
	private void onDemoSitesRequestFailed() {
		mActivty.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mDialog.dismiss();
				Toast.makeText(mActivty,
						mActivty.getResources().getText(R.string.setting_demo_device_query_failed),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Runs the download and parsing on a new thread so no network call blocks the UI thread;
	 * results come back only through the send helpers or onDemoSitesRequestFailed.
	 */
	private void requestDemoSites() {

		Thread httpReq = new Thread(new Runnable() {
			@Override
			public void run() {
				String httpAnswer = null;
				GeneralSettings mSettings = new GeneralSettings(mActivty);
				String OemVersion = mSettings.getOemVersion();
				// Default list address; two OEM version values switch to the OEM list, and the
				// chosen address is then passed through getDemoDevicesUrl, whose return value is
				// the one fetched.
				String url = "http://demo-sites.example/misc/DemoDevices.xml";
				if (OemVersion != null) {
					if (OemVersion.equals("DRARIRIX")) {
						url = "http://www.demo-sites.example/misc/oemDemoDevices.xml";
					} else if (OemVersion.equals("WCCTV")) {
						url = "http://www.demo-sites.example/misc/oemDemoDevices.xml";
					}
				}
				url = mSettings.getDemoDevicesUrl(url);

				// A thrown error and a non-200 answer, which comes back as null, both end with the
				// failure callback.
				try {
					httpAnswer = getHttp2(url);
				} catch (Exception ex) {
					ex.printStackTrace();
					sendOnDemoSiteRequestFailed();
					return;
				}

				if (httpAnswer == null) {
					sendOnDemoSiteRequestFailed();
					return;
				}

				// A page that redirects by meta refresh is followed once: the address is cut from
				// just after url= up to the closing tag text. E.g. content="0;
				// url=X"><body></body></html> yields X, which is then fetched.
				if (httpAnswer.startsWith("<!DOCTYPE html") && httpAnswer.contains("<meta http-equiv=\"refresh\" content=\"0; url=")) {
					int startIndex = httpAnswer.indexOf("url=");
					int endIndex = httpAnswer.indexOf("\"><body></body></html>");
					String redirectUrl = httpAnswer.substring(startIndex + 4, endIndex);
					try {
						httpAnswer = getHttp2(redirectUrl);
					}
					catch (Exception ex) {
						ex.printStackTrace();
						sendOnDemoSiteRequestFailed();
						return;
					}
				}

				// the redirect target may have answered with no page (null)
				if (httpAnswer != null && (httpAnswer.startsWith("<?xml") || httpAnswer.startsWith("<?XML"))) {
					// Parsing runs on this thread; the list is replaced only when the parser
					// returns a list, so a failed parse keeps the previous entries.
					XmlDemoDeviceParser parser = new XmlDemoDeviceParser(httpAnswer);
					List<XmlDemoDeviceParser.DemoDevice> mWebList = parser.getDemoDevices();
					if (mWebList != null) {
						mQueryDemoSiteList.clear();
						mQueryDemoSiteList.addAll(mWebList);
						sendOnDemoSiteRequestSuccess();
					} else {
						Log.e(getClass().toString(), "xml parsing failed.");
						sendOnDemoSiteRequestFailed();
					}
				} else {
					onDemoSitesRequestFailed();
				}
			}

			private String getHttp4(String server, String url) throws IOException, MalformedURLException {
				SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				SSLSocket socket = (SSLSocket) factory.createSocket(server, 443);
				socket.setEnabledCipherSuites(new String[]{
						"SSL_RSA_WITH_RC4_128_MD5"
				});

				socket.startHandshake();

				SSLSession session = socket.getSession();
				System.out.println(session.getProtocol());
				System.out.println(session.getCipherSuite());

				PrintWriter out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream())));
				out.println("GET " + url + " HTTP/1.1");
				out.println("Host: " + server);
				out.println("");
				out.flush();

				if (out.checkError()) {
					System.out
							.println("SSLSocketClient:  java.io.PrintWriter error");
				}

				/* read response */
				String inputLine;
				BufferedReader in = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));

				while ((inputLine = in.readLine()) != null) {
					System.out.println(inputLine);
					if (inputLine.contains("<head><title>Document Moved</title></head>")) {
						break;
					}
				}

				in.close();

				BufferedReader in1 = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
				while ((inputLine = in1.readLine()) != null) {
					System.out.println(inputLine);
				}
				in1.close();

				out.close();
				socket.close();

				return null;
			}

			private String getHttp3(String url) throws IOException, MalformedURLException {
				ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
						.tlsVersions(TlsVersion.TLS_1_0)
						.cipherSuites(CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_RSA_WITH_3DES_EDE_CBC_SHA, CipherSuite.TLS_DH_anon_WITH_DES_CBC_SHA, CipherSuite.TLS_RSA_WITH_NULL_MD5, CipherSuite.TLS_RSA_WITH_RC4_128_MD5)
						.build();

				OkHttpClient client = new OkHttpClient.Builder()
						.connectTimeout(10, TimeUnit.SECONDS)
						.writeTimeout(10, TimeUnit.SECONDS)
						.readTimeout(10, TimeUnit.SECONDS)
						.connectionSpecs(Collections.singletonList(spec))
						.protocols(Arrays.asList(Protocol.HTTP_1_1))
						.build();


				Request request = new Request.Builder()
						.url(url)
						.build();

				Response response = client.newCall(request).execute();
				if (!response.isSuccessful())
					throw new IOException("Unexpected code " + response);

				return response.body().string();
			}

			// Fetches the address with a 3000 ms connect timeout and a 5000 ms read timeout. Only
			// status 200 gives a result: the body lines are joined without their line breaks, so a
			// three-line reply becomes one string; any other status returns null.
			private String getHttp2(String url) throws IOException, MalformedURLException {
				HttpClient httpclient = new DefaultHttpClient();
				String result = null;

				HttpGet request = new HttpGet(url);

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				request.setParams(httpParameters);

				HttpResponse response = httpclient.execute(request);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					BufferedReader in = new BufferedReader(
							new InputStreamReader(
									response.getEntity().getContent()));
					StringBuffer html = new StringBuffer();
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						html.append(inputLine);
					}

					in.close();

					result = html.toString();

					Logger.LOGV(TAG, "URL Content... \n" + html.toString());
				}

				return result;
			}

			private String getHttp(String url) throws IOException, MalformedURLException {
				SSLContext sslcontext = null;
				try {
					sslcontext = SSLContext.getInstance("TLSv1");
				}
				catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				try {
					sslcontext.init(null, null, null);
				}
				catch (KeyManagementException e) {
					e.printStackTrace();
				}

				if (sslcontext != null) {
					SSLSocketFactory NoSSLv3Factory = new NoSSLv3SocketFactory(sslcontext.getSocketFactory());
					HttpsURLConnection.setDefaultSSLSocketFactory(NoSSLv3Factory);
				}

				String result = null;
				URL obj = new URL(url);

				HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
				conn.setReadTimeout(5000);
				if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
					BufferedReader in = new BufferedReader(
							new InputStreamReader(
									conn.getInputStream()));
					StringBuffer html = new StringBuffer();
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						html.append(inputLine);
					}

					in.close();

					result = html.toString();

					Logger.LOGV(TAG, "URL Content... \n" + html.toString());
				}

				return result;
			}

			// Both send helpers hand the result to the UI thread, where the dialog and adapter may
			// be touched.
			private void sendOnDemoSiteRequestFailed() {
				mActivty.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onDemoSitesRequestFailed();
					}
				});
			}

			private void sendOnDemoSiteRequestSuccess() {
				mActivty.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onDemoSitesRequestSuccess();
					}
				});
			}
		});

		httpReq.start();
	}

	/**
	 * Synchronized because the camera-info callback writes this from its own thread while
	 * updateProgressMessage reads it on the UI thread.
	 */
	private synchronized void setProgressMessage(String msg) {
		mProgressMessage = msg;
	}

	private void updateProgressMessage() {
		mDialog.setMessage(mProgressMessage);
	}

	/**
	 * Resets the camera counter so the progress text counts from 1 for this connection.
	 */
	private void deviceConnected() {
		mDialog.setMessage(getResources().getString(R.string.device_connected_now_checking));
		mNumCamInfosReceived = 0;
	}

	/**
	 * Ends a failed check: closes the dialog, tells the user, and drops the controller connection
	 * if one was made; the activity stays open so another entry can be tried.
	 */
	private void deviceConnectFailed() {
		mDialog.dismiss();
		Toast.makeText(mActivty,
				mActivty.getResources().getText(R.string.setting_dev_connect_failed),
				Toast.LENGTH_LONG).show();

		if (mHYDevice != null) {
			mHYDevice.disconnect();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dismisses the dialog whenever the activity leaves the foreground.
		mDialog.dismiss();
	}

	@Override
	public void OnHydraDeviceConnected(HYDeviceController controller) {
		// Controller events may arrive off the UI thread, so each handled one is posted back
		// before it touches the dialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				deviceConnected();
			}
		});
	}

	@Override
	public void OnHydraDeviceConnectionFailed(HYDeviceController controller, int error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				deviceConnectFailed();
			}
		});
	}

	/**
	 * The add flow is driven by the connected, failure and camera-info callbacks; this and the
	 * other empty callbacks take no action.
	 */
	@Override
	public void OnHydraDeviceConnectionInterrupted(HYDeviceController controller) {

	}

	@Override
	public void OnHydraDeviceConnectionReestablished(HYDeviceController controller) {

	}

	@Override
	public void OnHydraDeviceDisconnected(HYDeviceController controller) {

	}

	@Override
	public void OnHydraDeviceInfoUpdated(HYDeviceController controller) {

	}

	@Override
	public void OnHydraDeviceInfoUpdateFailed(HYDeviceController controller, int error) {

	}

	@Override
	public void OnHydraCameraInfoUpdated(HYDeviceController controller, int index) {
		// Counts each camera info; e.g. after the third event the text reads the received-camera
		// label followed by 3.
		mNumCamInfosReceived++;
		setProgressMessage(String.format("%s %d", getResources().getString(R.string.device_connected_recv_camera), mNumCamInfosReceived));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateProgressMessage();
			}
		});
	}

	@Override
	public void OnHydraDeviceConnectionCommunicationError(HYDeviceController controller) {

	}

	@Override
	public void OnHydraCameraInfosUpdated(HYDeviceController controller) {
		// Converts each camera controller into a database camera marked available, carrying its
		// index and its info as JSON, then stores everything on the UI thread.
		List<HYCameraController> camCtrls = controller.getCameraControllers();

		// Cleared first so a repeated event cannot leave duplicate cameras in the list.
		mItraceCameraList.clear();
		for (HYCameraController lstEntry : camCtrls) {
			DbItraceCamera dbCam = new DbItraceCamera();
			dbCam.setDevId(mItraceDevice.getId());
			dbCam.setIndex(lstEntry.getInfo().index);
			dbCam.setAvaiable(true);
			dbCam.setConfigData(lstEntry.getInfo().toJSON());

			mItraceCameraList.add(dbCam);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				addDemoDeviceToDb();
			}
		});
	}

	@Override
	public void OnHydraCameraInfosUpdateFailed(HYDeviceController controller, int error) {
		// Failing to read the camera infos is handled the same way as a failed connect.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				deviceConnectFailed();
			}
		});
	}

	@Override
	public void OnHydraDeviceCMSPriorityChanged(HYDeviceController controller, boolean cmsPriorityActive) {

	}

	@Override
	public void OnHydraDevicePageBitChanged(HYDeviceController controller, int type, int point, boolean isOn) {

	}

	@Override
	public void OnHydraDeviceReceivedQuadImages(HYDeviceController controller, Object data) {

	}
}
