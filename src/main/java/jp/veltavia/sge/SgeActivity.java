/*
 * Runs the engine's Android activity: onCreate builds an SgeApp around an SGE engine and installs
 * the engine's view. Each lifecycle callback, key event, generic motion event and activity result
 * is forwarded to that app, and key, motion and result handling fall back to the framework when
 * the app returns false. The activity also answers device queries (API level and the ABI list
 * cached at creation) and runs a blocking permission check. It starts Google Drive saves and loads
 * whose progress, result and data are then polled through getters. Permission state lives in two
 * static flags that callPermission sets and onRequestPermissionsResult settles, and sign-in
 * results reach the current Drive task through onActivityResult or through the launcher that
 * signin uses.
 */
package jp.veltavia.sge;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.zenbevio.ot.Initializer;

import java.util.Arrays;
import java.util.List;

public class SgeActivity extends FragmentActivity {
	/**
	 * Matches PERMISSION_WRITE_STORAGE, which is both the mPermType index and the request code
	 * sent by requestPermission.
	 */
	public static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;
	/**
	 * Static handle to the latest activity instance, assigned in onCreate and kept until another
	 * onCreate replaces it.
	 */
	public static Context gContext = null;
	private SgeApp app;

	/**
	 * Null until the first Drive save or load; each of those replaces it, so the getters and
	 * sign-in results refer to the most recent task.
	 */
	private GoogleDriveTask mGoogleDriveTask = null;  //Googleドライブクラスインスタンス

	/**
	 * Filled once in onCreate from Build.SUPPORTED_ABIS; getSupportABI and getSupportABICount read
	 * it, so they need onCreate to have run.
	 */
	private List<String> mAbisList;
	/**
	 * Indexed by permission type: 0 is the account permission and 1 the storage permission,
	 * matching PERMISSION_ACCOUNT and PERMISSION_WRITE_STORAGE; the same index goes out as the
	 * request code.
	 */
	private final static String[] mPermType = {
			Manifest.permission.GET_ACCOUNTS ,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	private static boolean mIsPermAction = false;//許可処理
	private static boolean mIsPermResult = false; //許可結果

	//権限取得
	private final int PERMISSION_ACCOUNT = 0;
	private final int PERMISSION_WRITE_STORAGE = 1;


	public final SgeApp getSgeApp() {
		return app;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		Log.d("Tag", "onCreate");
		Initializer.init(this);
		super.onCreate(savedInstanceState);
		// Window features have to be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		gContext = this;
		app = new SgeApp(this);
		app.onCreate();
		app.getSGE().setImmersiveMode(true);
		// Immersive mode is set on the engine before its onCreate builds the root view that
		// becomes the activity content.
		setContentView(app.getSGE().onCreate());
		mAbisList = getSupportedABIs();

	}
	
	@Override
	protected void onStart() {
		Log.d("Tag", "onStart");
		super.onStart();		
		app.onStart();
	}
	
	@Override
	protected void onResume() {
		Log.d("Tag", "onResume");
		super.onResume();		
		app.onResume();

		//[android]Activityが再表示された時のハンドリング
		if(mGoogleDriveTask != null){
			//[android]BroadcastReceiverの開放
			mGoogleDriveTask.receiverStop();
		}
	}
	
	@Override
	protected void onPause() {
		Log.d("Tag", "onPause");
		super.onPause();		
		app.onPause();
	}
	
	@Override
	protected void onStop() {
		Log.d("Tag", "onStop");
		super.onStop();		
		app.onStop();
	}
	
   @Override
   protected void onRestart() {
      Log.d("Tag", "onRestart");
      super.onRestart();
      app.onRestart();
   }

	@Override
	protected void onDestroy() {
		Log.d("Tag", "onDestroy");
		//[android]App側へ先にonDestroyを通知してバックグランド処理の終了などを行う。
		app.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (app.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Drive sign-in check below runs whether or not the engine consumed the result.
		if (!app.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		if(mGoogleDriveTask != null){
			// サインイン結果
			if(requestCode == GoogleDriveTask.REQUEST_CODE_SIGNIN) {
				mGoogleDriveTask.getSignInAccount(data);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		app.onNewIntent(intent);
	}
	
	@Override 
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);		
		app.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (app.dispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if (app.dispatchGenericMotionEvent(event)) {
			return true;
		}
		return super.dispatchGenericMotionEvent(event);
	}
	
	public void signin(Intent data){
		activityResultLauncher.launch(data);
	}

	/**
	 * Registered in a field initializer, so registration happens during construction, before the
	 * activity starts, as registerForActivityResult requires.
	 */
	ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// A result without data (sign-in dismissed) is passed on too, and ends the
					// task's wait as a failed sign-in.
					mGoogleDriveTask.getSignInAccount(result.getData());
				}
			});

	//======================================================
	
	public int getApiLv(){
		return Build.VERSION.SDK_INT;
	}

	/** デバイスで使用可能なABIのリストを返却します */
	public static List<String> getSupportedABIs(){
		return Arrays.asList(Build.SUPPORTED_ABIS);
	}

	/** デバイスがサポートしているABIを返却します */
	public String getSupportABI(int inNum){
		// Indexes past the end give an empty string; e.g. with two ABIs, index 1 returns the
		// second and index 2 returns the empty string.
		String abi = "";
		if(inNum < mAbisList.size()){
			abi = mAbisList.get(inNum);
		}
		return abi;
	}

	/** デバイスがサポートしているABI数を返却します */
	public int getSupportABICount(){
		return mAbisList.size();
	}

	/**
	 * 権限チェックして、未許可なら許可ダイアログを表示します。
	 * @param permissionType 処理種別
	 * @return 権限があればtrue
	 */
	public boolean callPermission(int permissionType) {
		//権限処理開始
		mIsPermAction = true;
		// Cleared first so a result left over from an earlier call is not returned.
		mIsPermResult = false;
		//権限があるかチェック
		if (ActivityCompat.checkSelfPermission(this, mPermType[permissionType]) == PackageManager.PERMISSION_GRANTED) {
			mIsPermResult = true;
		} else {
			//権限がない時
			requestPermission(permissionType);
			// Polls every 10 ms until onRequestPermissionsResult clears mIsPermAction. An
			// interrupt does not end the wait.
			while (mIsPermAction == true) {
				//ダイアログ処理終了待ち
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					//処理なし
				}
			}
		}
		return mIsPermResult;
	}

	/** 許可ダイアログの結果を callPermission の待ちへ渡します */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request codes 0 and 1, the two that requestPermission can send, release the wait;
		// the first grant result decides, and an empty array (interrupted request) counts as
		// denied.
		if (requestCode == PERMISSION_ACCOUNT || requestCode == PERMISSION_WRITE_STORAGE) {
			mIsPermResult = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			mIsPermAction = false;
		}
	}

	/**
	 * 許可ダイアログを表示します
	 */
	private void requestPermission(int permissionType) {
		// The permission type doubles as the request code so onRequestPermissionsResult can match
		// it.
		ActivityCompat.requestPermissions(SgeActivity.this,
				new String[]{mPermType[permissionType]},
                permissionType);
	}

	//====================================
	//[android]Google Drive Save/Load
	//====================================
	/** SaveまたはLoadしたファイルデータを返却 */
	public String getLoadDataGoogleDrive(){
		// These three getters read the task created by the latest loadGoogleDrive or
		// saveGoogleDrive, so one of those has to be called first.
		return mGoogleDriveTask.getLoadData();
	}

	/** 処理結果を返却 **/
	public int getResultGoogleDrive(){
		return mGoogleDriveTask.getAccessResult();
	}

	/** 処理の進行ステータスを返却 */
	public int getStatusGoogleDrive(){
		return mGoogleDriveTask.getAccessStatus();
	}

	/** GoogleDriveよりロード **/
	public void loadGoogleDrive(String inTitle, String inLoadData){
		//ロード予約
		mGoogleDriveTask = null; //[android]
		// A fresh task per load, bound to this activity and the engine's context; any earlier task
		// is dropped.
		mGoogleDriveTask = new GoogleDriveTask(SgeActivity.this, app.getSGE().getContext());
		mGoogleDriveTask.load(inTitle, inLoadData);
	}

	/** GoogleDriveにセーブ **/
	public void saveGoogleDrive(String inTitle, String inSaveData){
		mGoogleDriveTask = null;
		mGoogleDriveTask = new GoogleDriveTask(SgeActivity.this, app.getSGE().getContext());
		// Local save folder under the engine context's files dir, with a trailing slash; e.g.
		// files dir "/a/files" gives "/a/files/savedata/".
		String path = app.getSGE().getContext().getFilesDir().getAbsolutePath() + "/"+"savedata/";
		mGoogleDriveTask.save(path, inTitle, inSaveData);
	}
}
