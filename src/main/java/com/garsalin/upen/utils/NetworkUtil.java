/*
 * Wraps the app's HTTP calls to the note server through OkGo: note content download and upload,
 * sync chunks and user status, registration, login, account info, token checks, notebook types,
 * notices, deletions and version lookup. One lazily created instance shares the "config"
 * preferences and the OpenNumber value read from them once at creation. Most calls block on the
 * caller's thread via execute(). On a 401 reply they call loginAgain, which opens LoginActivity
 * only when OpenNumber is above zero. Where success is checked, it is judged by whether the status
 * code's digits contain "20". userLogin chains getUserInfo and downLoadUserImage, then saves the
 * user to the database and marks it current.
 */
package com.garsalin.upen.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.R;
import com.garsalin.upen.activity.LoginActivity;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.model.json.CheckRegisterInfo;
import com.garsalin.upen.model.json.CheckVersion;
import com.garsalin.upen.model.json.LoginSuccInfo;
import com.garsalin.upen.model.json.Notice;
import com.garsalin.upen.model.json.RegisterInfor;
import com.garsalin.upen.model.json.UpenChunk;
import com.garsalin.upen.model.json.UserStatus;
import com.garsalin.upen.store.NoteFileStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

/**
 * 网络请求类
 */
public class NetworkUtil {

    /**
     * Static, but assigned only inside instance() when the singleton is first built, so they stay
     * null until instance() has run once.
     */
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor spEdit;
    private static final String TAG = "NetworkUtil";
    /**
     * Read once from the "OpenNumber" key (default 0) when the singleton is created; later changes
     * to the preference are not seen here, and loginAgain only navigates when this is above zero.
     */
    private static int OpenNumber;

    /**
     * The two possible results of checkToken, chosen from the response status.
     */
    private static String OK_TOKEN = "有效Token";
    private static String ERROR_TOKEN = "无效Token";

    /**
     * Prefix for every request URL below; each path is appended without a leading slash.
     */
    private static String baseUrl = AppConstants.BASE_UPEN_PATH;

    /**
     * volatile so the double-checked read in instance() never sees a half-built reference.
     */
    private static volatile NetworkUtil networkUtil;

    private  NetworkUtil(){ }

    /**
     * 单例模式，双重检验
     * @return
     */
    public static NetworkUtil instance(){
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer check from each building one.
        if(networkUtil == null){
            synchronized (NetworkUtil.class){
                if(networkUtil == null){
                    networkUtil = new NetworkUtil();
                    sharedPreferences =UpenApplication.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
                    spEdit=sharedPreferences.edit();
                    OpenNumber = sharedPreferences.getInt("OpenNumber", 0);
                }
            }
        }
        return networkUtil;
    }

    /**
     * Creates the history note file if its path is missing, then starts a background download of
     * the note content into the history notebook directory as <noteId>.png. Returns the history
     * note path at once, before the download finishes.
     */
    public String storeHistoryDataContentToFile(Note note) {
        final String noteId = note.getId();
        final String realyPath = NoteFileStore.getHistoryNoteAbsoluteDirPath(note.getNotebookId(),note.getId());
        if(!FileUtil.exists(realyPath)) {
            NoteFileStore.createNoteFile(note.getNotebookId(), note.getId());
        }
        String filePath = NoteFileStore.getHistoryNotebookAbsoluteDirPath(note.getNotebookId());
        String fileName = note.getId() + ".png";
        String getContentURL = baseUrl + "noteapp/api/notes/" + noteId + "/content";
        // FileCallback writes the body to filePath/fileName off the calling thread; onSuccess is
        // empty, so completion is not reported back.
        OkGo.<File>get(getContentURL).tag(this).execute(new FileCallback(filePath, fileName) {
            @Override
            public void onSuccess(Response<File> response) {

            }

            @Override
            public void downloadProgress(Progress progress) {
                super.downloadProgress(progress);
            }
        });
        return realyPath;
    }

    /**
     * 接收文件内容，并保存到文件内
     *
     */
    public void storeContentToFile(Note note) {
        // Ensures the note file exists, then downloads the content in the background into the
        // notebook directory, named by the bare note id with no extension; returns before the
        // download completes.
        final String noteId=note.getId();
        final String realyPath = NoteFileStore.getNoteAbsoluteFilePath(note.getNotebookId(), note.getId());
        if (!FileUtil.exists(realyPath)) {
            NoteFileStore.createNoteFile(note.getNotebookId(), note.getId());
        }
        String filePath = NoteFileStore.getNotebookAbsoluteDirPath(note.getNotebookId());
        String fileName = note.getId() ;
        String getContentURL=baseUrl+"noteapp/api/notes/"+noteId+"/content";
        OkGo.<File>get(getContentURL).tag(this).execute(new FileCallback(filePath,fileName) {
            @Override
            public void onSuccess(Response<File> response) {
                File file = response.body();
            }
            @Override
            public void downloadProgress(Progress progress) {
                super.downloadProgress(progress);
            }
        });
    }

    /**
     * 将文件中的内容发送到服务器中
     */
    public void sendFileContentToService(Note note) throws Exception{
        // Blocking multipart POST of the local note file as the "file" field; the response is
        // closed without its status being read, so only transport errors reach the caller, as
        // exceptions.
        final String readyFilePath = NoteFileStore.getNoteAbsoluteFilePath(note.getNotebookId(), note.getId());

        String sendContentURL = baseUrl + "noteapp/api/notes/" + note.getId() + "/content";
        OkGo.<File>post(sendContentURL).params("file", new File(readyFilePath))
                .execute().close();
    }

    /**
     * 获取从afterUsn开始一段的Chunk
     *
     * @param afterUsn
     */
    public UpenChunk getChunkWithAfterUsn(int afterUsn,int maxEntries) throws Exception {
        UpenChunk chunk;

        // Blocking GET with afterUsn and maxEntries as query parameters. After a 401, loginAgain
        // runs but the body is still parsed into an UpenChunk and returned.
        String URLChunk = baseUrl + "noteapp/api/sync/getChunk";
        okhttp3.Response response
                = OkGo.<String>get(URLChunk)
                .params("afterUsn",afterUsn)
                .params("maxEntries",maxEntries)
                .execute();
        if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) //认证失败，重新认证
        {
            loginAgain();
        }
        chunk = JsonUtil.parseJson(response.body().string(),UpenChunk.class);

        return chunk;
    }

    /**
     * Unlike the other 401 paths, this one returns null and shows the account_loss_check toast.
     * The toast is posted to the main looper so it can be shown from the worker thread a blocking
     * request has to run on.
     */
    public UserStatus getUserStatus() throws Exception{
        String userStatusURL = baseUrl + "noteapp/api/sync/userStatus";
        okhttp3.Response response=OkGo.<String>get(userStatusURL).execute();
        if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            loginAgain();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UpenApplication.getContext(),
                            UpenApplication.getContext().getResources().getString(R.string.account_loss_check),Toast.LENGTH_SHORT).show();
                }
            });
            return null;
        }
        return JsonUtil.parseJson(response.body().string(),UserStatus.class);
    }

    /**
     * 用户注册，将注册信息传送到Oauth服务器中
     * @return 注册成功返回true,其他情况返回返回false
     */
    public boolean userRegister(RegisterInfor registerInfor) throws Exception{
        boolean registerSuccess;
        // Posts the registration as JSON, closes the response, and reports success when the code
        // text contains "20", e.g. 200 or 201. A 401 starts loginAgain and still yields false.
        String userRegisterURL = baseUrl + "uaa/api/register";
        String registerJson=JsonUtil.toJson(registerInfor);

        okhttp3.Response response=OkGo.<String>post(userRegisterURL).upJson(registerJson).execute();

        if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            loginAgain();
        }
        String statusCode=""+response.code();
        response.close();
        registerSuccess = (statusCode.indexOf("20")!=-1);

        return registerSuccess;
    }

    /**
     * 用户登录，将登录信息传送给Oauth服务器，并获取用户信息和用户相关的认证
     * @return 登录成功返回true,登录失败返回false
     */
    public boolean userLogin(RegisterInfor registerInfor) throws Exception {
        boolean loginSuccess;
        String userLoginURL = baseUrl + "auth/login";

        // Only identity type, identifier and credential are copied into a fresh object, so no
        // other field of the caller's RegisterInfor reaches the login JSON.
        RegisterInfor newRegisterInfor=new RegisterInfor();
        newRegisterInfor.setIdentityType(registerInfor.getIdentityType());
        newRegisterInfor.setIdentifier(registerInfor.getIdentifier());
        newRegisterInfor.setCredential(registerInfor.getCredential());

        String registerInforJson=JsonUtil.toJson(newRegisterInfor);

        okhttp3.Response response=OkGo.<String>post(userLoginURL).upJson(registerInforJson).execute();
        // The body is parsed before the status is checked; its tokens are used only on the success
        // path.
        LoginSuccInfo loginSuccInfo=JsonUtil.parseJson(response.body().string(),LoginSuccInfo.class);
        String statusCode=""+response.code();
        if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            loginAgain();
        }

        // A null from getUserInfo makes the whole login return false even though the login request
        // itself succeeded.
        if (statusCode.indexOf("20")!=-1) {
            loginSuccess = true;
            User user = getUserInfo();
            if (user == null) {
                return false;
            }
            user.setAccessToken(loginSuccInfo.getAccess_token());
            user.setRefreshToken(loginSuccInfo.getRefresh_token());
            user.setExpiresIn(""+loginSuccInfo.getExpires_in());
            user.setIdentityType(registerInfor.getIdentityType());
            // Starts the avatar download in the background to the per-user image path.
            String userImagePath=downLoadUserImage(user.getId());
            if(userImagePath!=null&&userImagePath.equals("")){

            }
            //保存用户信息到数据库
            DatabaseUtil databaseUtil = UpenApplication.getDatabaseUtil();
            // An existing row is updated in place with the new tokens, identity type and time,
            // keeping its other stored fields. A new user is inserted with lastUpdateCount 0. Both
            // branches call updateAllUserLogout before giving this user status 1.
            User userWithId = databaseUtil.getUserById(user.getId());

            if(userWithId != null)
            {
                databaseUtil.updateAllUserLogout();
                userWithId.setStatus(1);
                userWithId.setAccessToken(loginSuccInfo.getAccess_token());
                userWithId.setRefreshToken(loginSuccInfo.getRefresh_token());
                userWithId.setExpiresIn(""+loginSuccInfo.getExpires_in());
                userWithId.setIdentityType(registerInfor.getIdentityType());
                userWithId.setRegisterTime(new Date());

                databaseUtil.updateUser(userWithId);
            }
            else {
                databaseUtil.updateAllUserLogout();
                user.setStatus(1);
                user.setRegisterTime(new Date());
                user.setLastUpdateCount(0);
                databaseUtil.insertUser(user);
            }
            //设置当前用户ID
            UpenApplication.setCurrentUserId(user.getId());
        }
        else
            loginSuccess = false;
        return loginSuccess;
    }

    /**
     * 获取当前登录用户的信息
     * @return 用户的具体信息
     */
    public User getUserInfo() throws Exception{

        // Fetches the account JSON as a User; after a 401 the body is still parsed and returned.
        String getUserInfoURL = baseUrl + "uaa/api/account";
        okhttp3.Response response=OkGo.<String>get(getUserInfoURL).execute();
        if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            loginAgain();
        }
        return JsonUtil.parseJson(response.body().string(), User.class);

    }

    /**
     * 检查用户是否已经注册
     * @param registerInfor 注册的用户标识
     * @return 检查结果的描述文字
     */
    public String checkUserHasRegister(RegisterInfor registerInfor) throws Exception {
        String message;

        // The reply's exists flag picks one of four texts: 1 means already exists, any other value
        // means does not exist, a missing flag gives a data-error text, and an unparsed reply
        // gives a check-error text.
        String checkURL = baseUrl + "auth/accountExists/"+registerInfor.getIdentityType()+"/"+registerInfor.getIdentifier();
        okhttp3.Response response=OkGo.<String>get(checkURL).execute();
        if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            loginAgain();
        }
        CheckRegisterInfo checkRegisterInfo=JsonUtil.parseJson(response.body().string(), CheckRegisterInfo.class);
        if (checkRegisterInfo != null) {
            Integer exists = checkRegisterInfo.getExists();
            if(exists!=null) {
                if (exists == 1) {
                    message = "已经存在";
                } else {
                    message = "不存在";
                }
            }
            else {
                message="返回数据错误";
            }
        }else {
            message="检验出现错误";
        }

        return message;
    }

    public String checkToken() throws Exception{
        String message;
        // Reduces the verify endpoint's status to OK_TOKEN or ERROR_TOKEN; a 401 both starts
        // loginAgain and yields ERROR_TOKEN.
        String checkTokenURL=baseUrl+"auth/tokenVerify";
        okhttp3.Response response=OkGo.<String>get(checkTokenURL).execute();
        if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            loginAgain();
        }
        String statusCode=""+response.code();
        response.close();
        if(statusCode.indexOf("20")!=-1){
            message=OK_TOKEN;
        }else {
            message=ERROR_TOKEN;
        }
        return message;
    }

    /**
     * Launches LoginActivity from the application context, which is not an Activity, so
     * FLAG_ACTIVITY_NEW_TASK is required. Nothing happens while OpenNumber is 0 or less, 0 being
     * the default when the key is absent.
     */
    public void loginAgain(){
        if(OpenNumber>0){
            Intent intent=new Intent();
            intent.setClass(UpenApplication.getContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UpenApplication.getContext().startActivity(intent);
        }
    }

    /**
     * Creates the parent directory when the image file is missing, then downloads the head image
     * in the background into that directory, splitting the path with getDirPath and getFileName.
     * Returns the path at once, so the file may not exist yet.
     */
    public String downLoadUserImage(int userId){
        String realyPath = getUserImgPath(userId);
        File imageFile=new File(realyPath);
        if(!imageFile.exists()){
            imageFile.getParentFile().mkdirs();//先得到文件的上级目录，并创建上级目录，在创建文件
        }
        String filePath = getDirPath(realyPath);
        String fileName = getFileName(realyPath);
        String getUserImgURL=baseUrl+"uaa/api/readHeadImage";
        OkGo.<File>get(getUserImgURL).execute(new FileCallback(filePath,fileName) {
            @Override
            public void onSuccess(Response<File> response) {
                int statusCode=response.code();
            }
        });

        return realyPath;
    }

    /**
     * Builds <filesDir>/garsalin/user/UPEN_USER_<id>.png, e.g. id 7 gives
     * .../garsalin/user/UPEN_USER_7.png.
     */
    public String getUserImgPath(int userId){
        String path=UpenApplication.getContext().getFilesDir().getAbsolutePath()+"/garsalin/user/";
        return path+"UPEN_USER_"+userId+".png";
    }

    /**
     * Cuts at the last '/', e.g. "/a/b/c.png" gives "/a/b". Strings of length 0 or 1 come back
     * unchanged. A longer string with no '/' makes lastIndexOf return -1, and substring then
     * throws.
     */
    public String getDirPath(String realyPath){
        if(realyPath.length()>1){
            int index=realyPath.lastIndexOf("/");
            realyPath=realyPath.substring(0,index);
        }
        return realyPath;
    }

    /**
     * Keeps the text after the last '/', e.g. "/a/b/c.png" gives "c.png". With no '/', index -1
     * becomes 0 and the whole string is returned.
     */
    public String getFileName(String realyPath){
        if(realyPath.length()>1){
            int index=realyPath.lastIndexOf("/");
            realyPath=realyPath.substring(index+1);
        }
        return realyPath;
    }

    /**
     * 获取网络状态信息
     * 
     * @param context
     * @return true表示网络可用
     */
    public static boolean getNetworkStatus(Context context) {
        // Static, so it works without the singleton. Returns false for a null context or when
        // there is no active network; otherwise it reports NetworkInfo.isAvailable.
        boolean netStatus = false;
        if (context != null) {//此处进行了非空检查
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                netStatus = networkInfo.isAvailable();
            }
        }
        return netStatus;
    }


    /**
     * 获取服务器的笔记本类型列表
     * @return 获取成功返回笔记本类型列表,否则返回null
     */
    public  List<NotebookType> getNotebookType(){
        // Returns null on a 401, on a code whose text lacks "20", or on an IOException, which is
        // caught and printed.
        MyLog.i("NetworkUtil","获取笔记本类型数据");
        List<NotebookType> notebookTypes=null;
        String NotebookTypeUrl = baseUrl +"noteapp/api/notebook-types" ;
        try {
            okhttp3.Response response=OkGo.<String>get(NotebookTypeUrl).execute();
            if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                loginAgain();
                return notebookTypes;
            }
            String jsonContent = response.body().string();
            String statusCode=""+response.code();
            if (statusCode.indexOf("20")!=-1) {
                notebookTypes = JsonUtil.parseJsonArray(jsonContent, NotebookType.class);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return notebookTypes;
    }

    /**
     *获取用户最后同步时间到现在的信息
     * @return 信息列表
     */
    public  List<Notice> getNotice(){
        // Catches every Exception, so any failure, including a parse error, yields null. After a
        // 401 it falls through; 401 lacks "20", so the result stays null. The response is closed
        // when no exception occurs.
        List<Notice> notices =null;
        String NoticeUrl = baseUrl +"mc/api/notices/getNoticesAfterLastSyncTime" ;
        try {
            okhttp3.Response response=OkGo.<String>get(NoticeUrl).execute();
            if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                loginAgain();
            }
            String statusCode=""+response.code();
            if (statusCode.indexOf("20")!=-1) {
                String jsonContent = response.body().string();
                notices = JsonUtil.parseJsonArray(jsonContent, Notice.class);
            }
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notices;
    }

    /**
     * Blocking DELETE of the note by id. The code text is taken before the response is closed and
     * checked afterwards, e.g. 204 counts as success.
     */
    public boolean deleteNote(Note note) throws IOException{
        okhttp3.Response response=OkGo.delete(baseUrl+"noteapp/api/notes/"+note.getId()).execute();
        String statusCode=""+response.code();
        response.close();
        if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            loginAgain();
        }
        return (statusCode.indexOf("20")!=-1);
    }

    /**
     * Background multipart upload of the history note file to the same content endpoint
     * sendFileContentToService uses. The reply body is only printed to standard output, and the
     * method returns before the upload finishes.
     */
    public void sendHistoryDataImageToService(Note note) throws Exception{
        final String readyFilePath = NoteFileStore.getHistoryNoteAbsoluteDirPath(note.getNotebookId(), note.getId());

        String sendContentURL = baseUrl + "noteapp/api/notes/" + note.getId() + "/content";
        OkGo.<String>post(sendContentURL).params("file", new File(readyFilePath))
                .execute(new StringCallback() {

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        System.out.print(response.body());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                });
    }


    /**
     * Same flow as deleteNote, against the notebooks endpoint.
     */
    public boolean deleteBook(Notebook notebook)throws IOException {
        okhttp3.Response response=OkGo.delete(baseUrl+"noteapp/api/notebooks/"+notebook.getId()).execute();
        String statusCode=""+response.code();
        response.close();
        if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            loginAgain();
        }
        return (statusCode.indexOf("20")!=-1);
    }

    /**
     * Fetches the Android version info as a CheckVersion; like getUserInfo, it still parses the
     * body after a 401.
     */
    public CheckVersion getAppVersion() throws Exception{

        String getCheckVersionURL = baseUrl + "app/version/android";
        okhttp3.Response response=OkGo.<String>get(getCheckVersionURL).execute();
        if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            loginAgain();
        }
        return JsonUtil.parseJson(response.body().string(), CheckVersion.class);

    }

}
