/*
 * Runs one Drive load or save per instance on an AsyncTask worker and publishes its progress and
 * outcome through static fields that callers poll. The public load/save overloads with arguments
 * store names in statics, mark the status as connecting and call execute. doInBackground then runs
 * the matching no-argument load or save. Those build a Drive client from a Google sign-in
 * credential, list the user's files and match names prefixed with the package name. They then
 * download into m_LoadData, or upload a local file into a folder named after the package. Each
 * step writes m_ExeStatus/m_ExeResult, which are copied to the volatile polled fields only when
 * the run ends.
 */
package jp.veltavia.sge;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AsyncTask allows execute once per instance, so each load or save needs a new object; the static
 * fields are shared by all instances, so only one task should run at a time.
 */
public class GoogleDriveTask  extends AsyncTask<Integer, Void, Integer> {
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    private static GsonFactory JacksonFactory;
    private static final List<String> DRIVE_SCOPES = Collections.singletonList("https://www.googleapis.com/auth/drive.file");

    /** Application Name */
    private static String  m_ApplicationName;
    /** Tokens Directory Path */
    private static String  m_TokensDirectoryPath;
    /** Google Drive内の保存フォルダ名 */
    private static String  mSaveFolderName;

    Context  mContext;
    SgeActivity mSgeActivity;

    /** 読み出しファイル名(アプリ名をPrefixとしてつける) */
    private static String m_LoadDirName = null;
    /** アップロード元ディレクトリ */
    private static String m_SaveDirName = null;
    /** 書き込みファイル名 */
    private static String m_SaveFileName = null;
    /** 読み込みテキスト　*/
    private static volatile String m_LoadData = null;

    /**
     * Status moves from NONE to CONNECTING when load/save starts, then to CONNECT_END when the
     * worker finishes.
     */
    private static final int CLOUD_STATUS_NONE         = 0;   // 通信なし
    private static final int CLOUD_STATUS_CONNECTING   = 1;   // 通信中
    private static final int CLOUD_STATUS_CONNECT_END  = 2;   // 通信終了

    /**
     * Result codes reported by getAccessResult; RETRY replaces any other code when getFileList
     * found an invalid token.
     */
    private static final int CLOUD_RESULT_NONE         = 0;   // 結果なし
    private static final int CLOUD_RESULT_SCCESS       = 1;   // 成功
    private static final int CLOUD_RESULT_FAILD_SAVE   = 2;   // ファイルの書き込みに失敗した場合ここに来る
    private static final int CLOUD_RESULT_FAILD_LOAD_FILE_NOT_EXIST  = 3;   // 読み込むファイルが存在しない場合ここに来る
    private static final int CLOUD_RESULT_FAILD_LOAD_FILE_BREAK  = 4;   // ファイルの読み込みに失敗した場合ここに来る
    private static final int CLOUD_RESULT_FAILD_FILE_LIST_GET = 5;   // ファイル一覧取得に失敗した場合ここに来る
    private static final int CLOUD_RESULT_FAILD_TRYCATCH      = 98;   // 例外が発生した場合ここに来る
    private static final int CLOUD_RESULT_RETRY               = 100;  // 再試行が必要な場合

    /** クラウドストレージ処理のステータス */
    private static int m_ExeStatus  = CLOUD_STATUS_NONE;
    /** クラウドストレージ処理のリザルト */
    private static int m_ExeResult  = CLOUD_RESULT_NONE;

    /** 外部に返すクラウドストレージのステータス */
    private static volatile int m_CloudStatus  = CLOUD_STATUS_NONE;
    /** 外部に返すクラウドストレージのリザルト */
    private static volatile int m_CloudResult  = CLOUD_RESULT_NONE;

    /** クレデンシャル文字列 */
    private static String m_CredentialString = null;

    /** サインインの結果 */
    private static volatile int  m_SignInResult = CLOUD_RESULT_NONE;
    private GoogleSignInClient mGoogleSignInClient;
    /** リトライ判定用 */
    boolean  mRetry = false;

    /**
     * getCredentials waits until getSignInAccount sets a result, so the result of the sign-in
     * launched with this code must be passed to that method.
     */
    static final int REQUEST_CODE_SIGNIN      = 9003;      /** サインイン用のリクエストコード */
    /**
     * Static so that an account from an earlier task's sign-in lets later tasks skip the prompt in
     * getCredentials.
     */
    private static GoogleSignInAccount  m_GoogleSignInAccount = null;

    /**
     * App name, Drive folder name and local token path all derive from the package name; each new
     * instance overwrites these statics.
     */
    public GoogleDriveTask(SgeActivity sgeActivity, Context context){
       mSgeActivity = sgeActivity;
       mContext = context;
       m_ApplicationName = sgeActivity.getPackageName();
       mSaveFolderName = mSgeActivity.getPackageName();
       m_TokensDirectoryPath = "Android/data/" + mSgeActivity.getPackageName() + "/token";
       mRetry = false;
    }

    /**
     * Does nothing when getMyAppId returns -1.
     */
    private void moveTaskToFront() {
        int taskId;

        taskId = getMyAppId();
        if (taskId > 0)
        {
            ActivityManager activeManager = ((ActivityManager) mSgeActivity.getSystemService(Context.ACTIVITY_SERVICE));
            activeManager.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME);
        }
    }

    /** 本アプリのTaskIDを探す  */
    private int getMyAppId() {
        ActivityManager activeManager = ((ActivityManager) mSgeActivity.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningTaskInfo> tasks = activeManager.getRunningTasks(Integer.MAX_VALUE);

        // Returns the id of the first running task whose base activity belongs to this package, or
        // -1.
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).baseActivity.getPackageName().equals(m_ApplicationName)) {
                return tasks.get(i).id;
            }
        }
        return -1;
    }

    /**
     * Returns a credential scoped to app-created Drive files, or null if sign-in fails. The prompt
     * is skipped only when both the platform's last signed-in account and the stored account
     * exist. Otherwise it launches sign-in through the activity and polls every 100 ms until
     * m_SignInResult leaves NONE; this blocks, so it runs on the worker thread.
     */
    private GoogleAccountCredential getCredentials() throws IOException {
        GoogleAccountCredential credential = null;

        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(Scopes.DRIVE_FILE))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(mSgeActivity, gso);

        credential = GoogleAccountCredential.usingOAuth2(
                mContext, Collections.singleton(Scopes.DRIVE_FILE));

        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
        if (account != null && m_GoogleSignInAccount != null) {
            // The platform's account is selected here, not the stored one.
            credential.setSelectedAccount(account.getAccount());
            Log.d("Tag", "getCredentials success1" );
            return credential;
        }

        // Reset before launching so that a result left by an earlier sign-in cannot end the wait
        // early.
        m_SignInResult = CLOUD_RESULT_NONE;
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        mSgeActivity.signin(signInIntent);
        // サインイン結果が設定されるまで待つ
        while(m_SignInResult == CLOUD_RESULT_NONE) {
            try {
                // An interrupt is only logged and the loop goes on, so only a sign-in result ends
                // the wait.
                Thread.sleep(100);
            } catch( InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A failed sign-in sets m_SignInResult to -1, which ends the loop but fails this check.
        if(m_SignInResult == CLOUD_RESULT_SCCESS && m_GoogleSignInAccount != null){
            credential.setSelectedAccount(m_GoogleSignInAccount.getAccount());
            Log.d("Tag", "getCredentials success2" );
            return credential;
        }

        Log.d("Tag", "getCredentials failed" );
        return null;
    }

    /**
     * On an exception the failure is recorded in m_ExeStatus/m_ExeResult and null is returned;
     * callers pass the result straight to getFileList, whose own catch then applies.
     */
    private Drive connectHttp() {

        Log.d("Tag", "connectHttp" );

        Drive service = null;

        try {

            com.google.api.client.http.HttpTransport transport = new NetHttpTransport();
            JsonFactory factory = new GsonFactory();

            /* Credentialの生成 */
            GoogleAccountCredential cred = getCredentials();

            Drive.Builder builder = new Drive.Builder(transport, factory, cred)
                    .setApplicationName(m_ApplicationName);
            // 接続先の指定があればそちらへ (drive.rootUrl)
            String rootUrl = System.getProperty("drive.rootUrl");
            if (rootUrl != null) {
                builder.setRootUrl(rootUrl);
            }
            service = builder.build();

        } catch( Throwable error) {
            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_FAILD_TRYCATCH;
            Debug.logI(error.getMessage());
        }
        return service;
    }

    /** Drive内のファイルをリスト化  */
    private List<File> getFileList(Drive service) {

        // Returns every listed file, or null on failure. A failure message containing "invalid" or
        // "Invalid" deletes the local token directory and sets mRetry instead of recording an
        // error result.
        List<File> result = null;
        try {
            // Pages of up to 10 entries are read, following nextPageToken until the last, so
            // load and save see every name.
            Drive.Files.List request = service.files().list().setPageSize(10)
                .setFields("nextPageToken, files(id, name, resourceKey)");
            List<File> files = new ArrayList<File>();
            do {
                FileList fileList = request.execute();
                files.addAll(fileList.getFiles());
                // A null next-page token after the last page ends the loop.
                request.setPageToken(fileList.getNextPageToken());
            } while (request.getPageToken() != null);
            result = files;

        } catch( Throwable error) {
            String  errStr = error.getMessage();
            int errPos1 = errStr.indexOf("invalid");
            int errPos2 = errStr.indexOf("Invalid");
            if(	(errPos1 != -1) || (errPos2 	 != -1)  ){

                // The path is the app's files directory plus m_TokensDirectoryPath, for example
                // <filesDir>/Android/data/<package>/token.
                String token_path = mContext.getFilesDir() + java.io.File.separator + m_TokensDirectoryPath;
                java.io.File token_file = new java.io.File(token_path);
                deleteFolder(token_file);

                // doInBackground turns this flag into CLOUD_RESULT_RETRY; starting another task is
                // left to the caller.
                mRetry = true;
            }else{
                m_ExeStatus = CLOUD_STATUS_CONNECT_END;
                m_ExeResult = CLOUD_RESULT_FAILD_TRYCATCH;
            }
            Debug.logI(error.getMessage());
        }
        return result;
    }

    /** フォルダの作成　*/
    private com.google.api.services.drive.model.File createFolder(Drive service, String FolderName) {

        // Creates a folder in the Drive root and returns it with only its id filled in; on failure
        // returns null and records the error.
        com.google.api.services.drive.model.File result = null;
        try {
            // 新規フォルダの属性設定
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(FolderName);
            fileMetadata.setMimeType("application/vnd.google-apps.folder");

            result = service.files().create(fileMetadata)
                    .setFields("id")
                    .execute();
            Debug.logI("Folder ID: " + result.getId());

        } catch( Throwable error) {
            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_FAILD_TRYCATCH;
            Debug.logI(error.getMessage());
        }
        return result;
    }

    private boolean deleteFolder( java.io.File path ) {
        return deleteFolderMain(path);
    }

    /**
     * Deletes depth first, because a directory can only be deleted once it is empty. Returns false
     * if the directory itself or any child directory cannot be deleted. A missing path, or a file
     * whose delete fails, still yields true.
     */
    private boolean deleteFolderMain(java.io.File path){
        boolean stat = true;
        if( path.exists() ) {
            // 削除対象は、ファイル
            if(path.isFile()) {
                if( path.delete() )	System.out.println("ファイル削除");
            }else if(path.isDirectory()) {
                java.io.File files[] = path.listFiles();
                for( int i =0 ; i < files.length; i++) {
                    if( deleteFolderMain(files[i]) == false){
                        stat = false;
                    }
                }
                if( !path.delete() )	return false;
            }
        }
        return stat;
    }

    /** ファイルのアップロード  */
    private com.google.api.services.drive.model.File fileUpload(Drive service, String  write_file, String upload_filePath, String upload_filename_last, boolean isReplace, String replaceFileId, String TopDir_Id) {
        // Reads upload_filePath + upload_filename_last as text/plain, concatenated as is, so the
        // directory part must end with a separator. With isReplace and an id it replaces that
        // file's content; otherwise it creates write_file in TopDir_Id. Returns null on failure,
        // which is also recorded.
        com.google.api.services.drive.model.File result = null;

        try {

            // 新規保存ファイルの属性設定
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(write_file);
            fileMetadata.setParents(Collections.singletonList(TopDir_Id));

            // アップロードファイル情報設定
            java.io.File filePath = new java.io.File(upload_filePath + upload_filename_last);
            FileContent mediaContent = new FileContent("text/plain", filePath);

            // Null metadata on update leaves the existing name and parents untouched.
            if( isReplace && replaceFileId != null ) {
                // すでに同名ファイルが存在するためアップデートにする
                result = service.files().update(replaceFileId, null, mediaContent).execute();
            } else {
                // ファイル作成
                result = service.files().create(fileMetadata, mediaContent)
                    .setFields("id, parents")
                    .execute();
            }

        } catch( Throwable error) {
            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_FAILD_TRYCATCH;
            Debug.logI(error.getMessage());
        }
        return result;
    }

    /** ファイルidからファイルの内容をダウンロード */
    private void fileDownload(Drive service, String fileid){

        try {
            // The whole file is buffered in memory and decoded as UTF-8; this is the only place a
            // load records success.
            ByteArrayOutputStream  outputStream = new ByteArrayOutputStream();
            service.files().get(fileid).executeMediaAndDownloadTo(outputStream);

            byte[] downloadData = outputStream.toByteArray();
            m_LoadData = new String(downloadData,"UTF-8");

            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_SCCESS;

        } catch( Throwable error) {
            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_FAILD_TRYCATCH;
            Debug.logI(error.getMessage());
        }
    }

    /*
    * <br>【機能概要】　ファイルの読み込み
    * <br>【引数】　read_file_name : 読み込みファイル名(アプリ名をPrefixとしてつける)
    * <br>【戻り値】　無し
    */
    public void load(String read_file_name, String Credential ){

        // Stores the name and resets status and result before execute(0), which starts
        // doInBackground on the load path.
        m_LoadDirName = read_file_name;
        m_ExeStatus     = CLOUD_STATUS_CONNECTING;     // 通信中
        m_ExeResult     = CLOUD_RESULT_NONE;
        m_CloudStatus   = CLOUD_STATUS_CONNECTING;     // 通信中
        m_CloudResult   = CLOUD_RESULT_NONE;

        m_CredentialString = Credential;
        m_LoadData = null;
        // execute throws if this instance has already run, so each load needs a fresh task.
        this.execute(0);

    }

    /**
     * Matches the exact name <package>.<m_LoadDirName>; for example, package pkg and name save1
     * match only pkg.save1. The first match is downloaded. No match gives FILE_NOT_EXIST and a
     * null list gives FILE_LIST_GET.
     */
    public void load() {
        Log.d("Tag", "load" );
        try {
            Drive service = connectHttp();
            String matchName = mSgeActivity.getPackageName() + "." + m_LoadDirName;
            // 接続後、本アプリを前面に戻す
            moveTaskToFront();

            String fileId = null;
            boolean isExist = false;

            // The list holds every file the app can see, folders included, and is searched by name
            // only, so a same-named file outside the save folder can also match.
            List<File> result = getFileList(service);

            if(result != null){
                int file_count = result.size();
                Log.d("Tag", "load file_count:" + file_count );
                for (int i = 0; i < file_count; i++) {
                    com.google.api.services.drive.model.File file = result.get( i );
                    if(matchName.equals(file.getName())) {
                        isExist = true;
                        fileId = file.getId();
                        break;
                    }
                }

                if( isExist ) {
                    fileDownload( service, fileId );
                } else {
                    m_LoadData = null;
                    m_ExeStatus = CLOUD_STATUS_CONNECT_END;
                    m_ExeResult = CLOUD_RESULT_FAILD_LOAD_FILE_NOT_EXIST;
                    Log.d("Tag", "load CLOUD_RESULT_FAILD_LOAD_FILE_NOT_EXIST" );
                }
            } else {
                // Also reached after getFileList sets mRetry; doInBackground then reports RETRY in
                // place of this result.
                m_ExeStatus = CLOUD_STATUS_CONNECT_END;
                m_ExeResult = CLOUD_RESULT_FAILD_FILE_LIST_GET;
                Log.d("Tag", "load CLOUD_RESULT_FAILD_FILE_LIST_GET" );
            }
        } catch( Throwable error) {
            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_FAILD_TRYCATCH;
            Debug.logI( error.getMessage() );
        }
    }

    /**
     * write_dir_name and write_file_name name the local source file; the Drive name becomes
     * <package>.<write_file_name>, and execute(1) selects the save path.
     */
    public void save( String write_dir_name , String write_file_name, String Credential ){

        m_SaveDirName = write_dir_name;
        m_SaveFileName = write_file_name;

        m_ExeStatus    = CLOUD_STATUS_CONNECTING;     // 通信中
        m_ExeResult    = CLOUD_RESULT_NONE;
        m_CloudStatus  = CLOUD_STATUS_CONNECTING;     // 通信中
        m_CloudResult  = CLOUD_RESULT_NONE;

        m_CredentialString = Credential;
        this.execute(1);
    }

    /**
     * Finds or creates the package-named folder, then updates the listed <package>.<name> file if
     * there is one, or creates it in that folder. Each failure returns early with its own result,
     * and success is set only after the upload returns a file.
     */
    public void save() {

        Log.d("Tag", "save" );

        try {

            Drive service = connectHttp();

            String matchName = mSgeActivity.getPackageName() + "." + m_SaveFileName;
            String folderId = null;
            boolean isExist = false;
            String replaceFileId = null;
            List<File> result = getFileList(service);
            int file_count = -1;

            // If getFileList set mRetry, this FILE_LIST_GET result is later replaced by RETRY.
            if (result == null) {
                m_ExeStatus = CLOUD_STATUS_CONNECT_END;
                m_ExeResult = CLOUD_RESULT_FAILD_FILE_LIST_GET;
                Log.d("Tag", "save CLOUD_RESULT_FAILD_FILE_LIST_GET" );
                return;
            } else {
                file_count = result.size();
                Log.d("Tag", "save file_count:" + file_count );
            }

            for (int i = 0; i < file_count; i++) {
                com.google.api.services.drive.model.File file = result.get( i );
                // The folder is matched only by a name equal to the package name among the same
                // listed entries. Its type is not checked.
                if(file.getName().equals(mSaveFolderName)){
                    folderId = file.getId();
                    break;
                }
            }

            // A newly created folder is not added to result; the search for the file below only
            // needs ids from the existing list.
            if(folderId == null){
                com.google.api.services.drive.model.File folder = createFolder(service, mSaveFolderName);
                if(folder == null){
                    m_ExeStatus = CLOUD_STATUS_CONNECT_END;
                    m_ExeResult = CLOUD_RESULT_FAILD_SAVE;
                    Log.d("Tag", "save CLOUD_RESULT_FAILD_SAVE" );
                    return;
                }
                folderId = folder.getId();
            }

            // Searched over the whole list, not only the folder, so a same-named file anywhere is
            // the one that gets updated.
            for( int i = 0; i < file_count; i ++ ) {
                com.google.api.services.drive.model.File file = result.get( i );
                if(matchName.equals(file.getName())){
                    isExist = true;
                    replaceFileId = file.getId();
                    break;
                }
            }
            com.google.api.services.drive.model.File result2 = null;

            // matchName is the Drive name; the local file read is m_SaveDirName + m_SaveFileName.
            result2 = fileUpload( service, matchName, m_SaveDirName, m_SaveFileName, isExist, replaceFileId, folderId );
            if(result2 == null){
                m_ExeStatus = CLOUD_STATUS_CONNECT_END;
                m_ExeResult = CLOUD_RESULT_FAILD_SAVE;
                Log.d("Tag", "save CLOUD_RESULT_FAILD_SAVE" );
                return;
            }

            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_SCCESS;
            Log.d("Tag", "save CLOUD_RESULT_SCCESS" );

        } catch( Throwable error) {
            m_ExeStatus =  CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_FAILD_TRYCATCH;
            Debug.logI( error.getMessage() );
        }
    }

    public void receiverStop() {
    }

    /**
     * On success it stores the account and sets SCCESS; on ApiException it clears the account and
     * sets -1. Either value ends the polling loop in getCredentials on the worker thread.
     */
    public void getSignInAccount( Intent intent ){
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
        try {
            m_GoogleSignInAccount = task.getResult(ApiException.class);
            Log.d("Tag", "Sign-in success" );
            m_SignInResult = CLOUD_RESULT_SCCESS;
        } catch (ApiException e) {
            m_GoogleSignInAccount = null;
            Log.d("Tag", "Sign-in failed:"+e );
            m_SignInResult = -1;
        }
    }

    /**
     * Null from the start of a load until its download succeeds; a save does not change it.
     */
    public String getLoadData() {
        return m_LoadData;
    }

    /** アクセスの結果 */
    public int getAccessResult( ){
        // Stays NONE while the worker runs and is set just before the status reaches CONNECT_END.
        return m_CloudResult;
    }
    /** アクセスステータス */
    public int getAccessStatus(  ) {
        return m_CloudStatus;
    }

    // ------------------------------------------------------
    //   Cloud Mainスレッド
    // ------------------------------------------------------
    @Override

    protected Integer doInBackground(Integer... params) {
        // 0 selects load and any other value selects save, matching execute(0) and execute(1).
        if (params[0] == 0) {
            load();
        } else {
            save();
        }

        // A retry flagged by getFileList replaces whatever result the run produced, while the
        // status is still copied unchanged. The status goes last, so a poller that sees it end
        // also sees the result.
        if( mRetry ) {
            m_CloudResult = CLOUD_RESULT_RETRY;
        } else {
            m_CloudResult = m_ExeResult;
        }
        m_CloudStatus = m_ExeStatus;

        return 0;
    }

}
