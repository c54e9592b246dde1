/*
 * Connects a Flutter BasicMessageChannel named "chatMessageChannel" to the V2TIMManager messaging
 * SDK, the FileDownloader library and Android's media store. register installs one handler that
 * reads a "method" string from each incoming map and runs every if-block whose name matches. Each
 * block either forwards the request to the SDK, starts a download, or writes a file, and many
 * blocks answer through the reply object, often from a later callback. State lives in static
 * fields shared by all calls: the context and channel set by register, and the history page and
 * cursor that the two history requests use. The video helpers at the top choose by API level:
 * below Q they copy into DCIM and scan the copy, and from Q on they insert a MediaStore row and
 * stream the bytes into it.
 */
package example.com.flutter_doctor.chat;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfoResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSendCallback;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import example.com.flutter_doctor.util.StoragePaths;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so one set of fields serves the whole process, and a second register
 * call replaces the context, messenger and channel stored by the first.
 */
public class ChatMessagePlugin {
    /**
     * Set by register and kept for the life of the process alongside the channel built on it.
     */
    static BinaryMessenger messenger;
    private static String appId;
    private static String userSig;
    private  static  String userId;

    /**
     * Holds the page from the most recent successful history request. Each onSuccess replaces the
     * list instead of appending to it, and getC2CHistoryMessageMore takes its last element as the
     * paging cursor.
     */
    private static List<V2TIMMessage>  historyMessages  =new ArrayList<>();
    /**
     * Cursor passed to the SDK history calls. getC2CHistoryMessage resets it to null, and
     * getC2CHistoryMessageMore sets it from historyMessages before each request.
     */
    private static  V2TIMMessage lastMessage=null;

    private static boolean initialized = false;

    /**
     * Lint would flag a Context held in a static field. This one is read by the download, save and
     * file branches inside the handler.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * Kept in a static field so the channel and its handler stay reachable after register returns.
     */
    private static BasicMessageChannel<Object> chatChannel;


    /**
     * Builds the column values for a new video row. Only from Q on does it add RELATIVE_PATH
     * DCIM/<package>, which puts the row in a per-app subfolder. The constant comes from
     * MediaColumns through ImageColumns, so it names the same column on a video row. The three
     * dates all use the caller's timestamp, and SIZE is read from file.length() when the method
     * runs.
     */
    public static ContentValues buildVideoContentValues(Context context, File file, long timestamp) {
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + context.getPackageName());
        }
        values.put(MediaStore.Video.VideoColumns.TITLE, file.getName());
        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, timestamp);
        values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, timestamp);
        values.put(MediaStore.Video.VideoColumns.DATE_ADDED, timestamp);
        values.put(MediaStore.Video.VideoColumns.SIZE, file.length());
        return values;
    }

    /**
     * Copies the bytes only when both the device and the app's target SDK are at least Q;
     * otherwise it returns without touching the file. try-with-resources closes the output stream
     * before the delete, so the source is removed only after a copy that did not throw.
     */
    private static void copyFileToUri(Context context, ContentResolver resolver, File file, Uri uri) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
            try (OutputStream os = resolver.openOutputStream(uri)) {
                Files.copy(file.toPath(), os);
            }
            file.delete();
        }
    }

    /**
     * Picks the save path by device API level. For example, API 28 goes to copyVideoToDcim and API
     * 30 goes to insertVideoToMediaStore. The boolean result becomes the status of the saveVideo
     * reply.
     */
    public static boolean saveVideoToAlbum(Context context, String videoFilePath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return copyVideoToDcim(context,videoFilePath);
        } else {
            return insertVideoToMediaStore(context,videoFilePath);
        }
    }

    /**
     * Inserts a media row, copies the file into it, updates IS_PENDING to 0, and broadcasts a scan
     * request for the new URI. Any exception in these steps is printed and turned into false.
     */
    private static boolean insertVideoToMediaStore(Context context,String videoFilePath) {
        try {
            // Add the video to the MediaStore
            ContentResolver resolver = context.getContentResolver();
            File file = new File(videoFilePath);
            ContentValues values = buildVideoContentValues(context, file, System.currentTimeMillis());

            // insert returns the content URI of the new row, and the copy and the update both
            // address the row through it.
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            copyFileToUri(context, resolver, file, uri);

            // The values are cleared so the update writes only the IS_PENDING column and leaves
            // the columns set at insert as they are.
            values.clear();
            values.put(MediaStore.Video.VideoColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);

            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }
    /**
     * 将视频保存到公共的照片目录
     * Saves a video to the public DCIM directory
     */
    private static boolean copyVideoToDcim(Context context, String videoFilePath) {
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File srcFile = new File(videoFilePath);
        File dstFile = new File(dcimDir, context.getPackageName() + File.separator + srcFile.getName());

        FileInputStream fis = null;
        BufferedOutputStream bos = null;
        try {
            // mkdirs creates the package folder if needed. Its result is not checked, so a folder
            // that cannot be made shows up as a FileNotFoundException from the output stream and a
            // false result.
            dstFile.getParentFile().mkdirs();
            fis = new FileInputStream(srcFile);
            bos = new BufferedOutputStream(new FileOutputStream(dstFile));

            // read returns -1 at end of file, which ends the loop. A 2500-byte file is written in
            // chunks of 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }

            // Asks the media scanner to index the new file under the video MIME family. The
            // callback only logs the path and URI the scanner reports.
            MediaScannerConnection.scanFile(context, new String[]{dstFile.getAbsolutePath()},
                    new String[]{"video/*"}, (path, uri) -> {
                        Log.d("TAG", "saveVideoToAlbum: " + path + " " + uri);
                    });

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The input stream is closed before the output stream. An IOException from either
            // close is printed and does not change the boolean already returned.
            try {
                if (fis != null)
                    fis.close();
                if (bos != null)
                    bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

/**
 * Must run before any Dart message arrives, because the handler reads appContext and the static
 * history fields. The context passed here is also the one that openFile2 starts activities from.
 */
public static void register(Context context, BinaryMessenger messenger) {
        appContext = context;
        ChatMessagePlugin.messenger = messenger;


        // The channel name and StandardMessageCodec must match the Dart side, or messages will not
        // reach this handler or will not decode.
        chatChannel = new BasicMessageChannel<>(messenger, "chatMessageChannel", StandardMessageCodec.INSTANCE);
        chatChannel.setMessageHandler(new BasicMessageChannel.MessageHandler<Object>() {
            @Override
            public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
                // Expects a map with a "method" key, and the other keys depend on the method. A
                // message without that key passes the null-tolerant "init" check but throws at the
                // method.equals call below.
                Map<String, Object> params = (Map<String, Object>) message;
                String method = (String) params.get("method");

                // Reads appId, userSig and userID from a nested map under "message" into the
                // static fields.
                if ("init".equals(method)) {
                    Map<String, Object> getParams = (Map<String, Object>) params.get("message");
                    appId = (String) getParams.get("appId");
                    userSig = (String) getParams.get("userSig");
                    userId = (String)getParams.get("userID");


                }
                // A groupID selects the group history; without one, userID selects a one-to-one
                // history. The page of up to 20 messages is stored in historyMessages for the
                // follow-up request and is not returned through reply.
                if(method.equals("getC2CHistoryMessage")){
                    int     IsGroup=0;
                    String id = (String) params.get("groupID");
                    if(id==null){
                         IsGroup=0;
                         id = (String) params.get("userID");
                    }else{
                         IsGroup=1;
                    }
                    // Resetting the cursor and the list makes this request start a fresh listing
                    // even if another conversation was paged before.
                    lastMessage=null;
                    historyMessages=new ArrayList<>();
                     if(IsGroup!=0){
                         V2TIMManager.getMessageManager().getGroupHistoryMessageList(id, 20, lastMessage, new V2TIMValueCallback<List<V2TIMMessage>>() {
                             @Override
                             public void onSuccess(List<V2TIMMessage> v2TIMMessages) {

                                 // The callback replaces the shared list, so the next
                                 // getC2CHistoryMessageMore pages on from this result.
                                 historyMessages=v2TIMMessages;
                             }

                             @Override
                             public void onError(int i, String s) {
                                 System.out.println(s);
                             }
                         });

                     }else{
                         V2TIMManager.getMessageManager().getC2CHistoryMessageList(id, 20, lastMessage, new V2TIMValueCallback<List<V2TIMMessage>>() {
                             @Override
                             public void onSuccess(List<V2TIMMessage> v2TIMMessages) {

                                 historyMessages=v2TIMMessages;

                             }

                             @Override
                             public void onError(int i, String s) {
                             }
                         });

                     }



                }
                else if (method.equals("sendVideoOnReceiveNewInvitationMessage")) {
                String userId1 = (String) params.get("userId");
            }
                // Opens fileUrl with a generic VIEW intent, and Android chooses the app that
                // handles that URI. No reply is sent.
                if(method.equals("openFile2")){
                    String fileUrl = (String)params.get("fileUrl");

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    intent.setData( Uri.parse( fileUrl ) );

                    context.startActivity(intent);

                }
                // Uses the same groupID/userID choice as getC2CHistoryMessage but keeps the
                // previous page. The last element becomes the cursor; for example, after a page of
                // 20 the cursor is index 19. An empty list gives a null cursor, the same as a
                // first request.
                if (method.equals("getC2CHistoryMessageMore")) {

                    int     IsGroup=0;
                    String id = (String) params.get("groupID");
                    if(id==null){
                        IsGroup=0;
                        id = (String) params.get("userID");
                    }else{
                        IsGroup=1;
                    }
                    if(historyMessages.size()==0){
                        lastMessage=null;
                    }else{
                        lastMessage=   historyMessages.get(historyMessages.size()-1);
                    }

                    if(IsGroup!=0){
                        V2TIMManager.getMessageManager().getGroupHistoryMessageList(id, 20, lastMessage, new V2TIMValueCallback<List<V2TIMMessage>>() {
                            @Override
                            public void onSuccess(List<V2TIMMessage> v2TIMMessages) {

                                // Replacing the list moves the cursor forward one page for the
                                // next call.
                                historyMessages=v2TIMMessages;
                            }

                            @Override
                            public void onError(int i, String s) {
                                System.out.println(s);
                            }
                        });
                    }else{
                        V2TIMManager.getMessageManager().getC2CHistoryMessageList(id, 20, lastMessage, new V2TIMValueCallback<List<V2TIMMessage>>() {
                            @Override
                            public void onSuccess(List<V2TIMMessage> v2TIMMessages) {

                                historyMessages=v2TIMMessages;

                            }

                            @Override
                            public void onError(int i, String s) {
                            }
                        });
                    }
                }

                // Sends plain text to userId or groupId, whichever the Dart side fills. The send
                // has no callback, so neither success nor failure is reported back through reply.
                if ("sendMessage".equals(method)) {
                    String sendToGroupId=(String) params.get("groupId");
                    String sendToUserId=(String) params.get("userId");

                    String sendMessageText=(String) params.get("message");
                    V2TIMMessage stringMessage = V2TIMManager.getMessageManager().createTextMessage(sendMessageText);
                    V2TIMManager.getMessageManager().sendMessage(stringMessage, sendToUserId, sendToGroupId, 0, false, null, null);
                }


                if ("sendGroupVideoAndAudio".equals(method)) {

                }
                // Requests the members of groupID from the SDK and replies with a list of maps, or
                // with null on error.
                if ("getGroupMemberList".equals(method)) {
                    String groupId = (String) params.get("groupID");
                    V2TIMManager.getGroupManager().getGroupMemberList(groupId, 200, 0, new V2TIMValueCallback<V2TIMGroupMemberInfoResult>() {
                        @Override
                        public void onSuccess(V2TIMGroupMemberInfoResult v2TIMGroupMemberInfoResult) {
                            System.out.println(v2TIMGroupMemberInfoResult.getMemberInfoList());
                            List<Map<String, Object>> members = new ArrayList<>();
                            for (int i = 0; i < v2TIMGroupMemberInfoResult.getMemberInfoList().size(); i++) {
                                V2TIMGroupMemberFullInfo v2TIMGroupMemberFullInfo = v2TIMGroupMemberInfoResult.getMemberInfoList().get(i);
                                // The logged-in user is skipped, so the reply lists only the other
                                // members.
                                if(v2TIMGroupMemberFullInfo.getUserID().equals( V2TIMManager.getInstance().getLoginUser())){

                                }else{
                                    // Display name order is friend remark, then nick name, then
                                    // name card, then the user ID. For example, remark null and
                                    // nick "A" gives "A". A non-null empty string still wins its
                                    // step.
                                    String  userName=v2TIMGroupMemberFullInfo.getUserID();
                                    if(v2TIMGroupMemberFullInfo.getFriendRemark()!=null){
                                        userName=v2TIMGroupMemberFullInfo.getFriendRemark();
                                    }else if(v2TIMGroupMemberFullInfo.getNickName()!=null){
                                        userName=v2TIMGroupMemberFullInfo.getNickName();
                                    }else if(v2TIMGroupMemberFullInfo.getNameCard()!=null){
                                        userName=v2TIMGroupMemberFullInfo.getNameCard();
                                    }
                                    Map<String, Object> member = new HashMap<>();
                                    member.put("userID", v2TIMGroupMemberFullInfo.getUserID());
                                    member.put("nickName", userName);
                                    member.put("faceUrl", v2TIMGroupMemberFullInfo.getFaceUrl());
                                    // The raw name card is sent again under its own key, separate
                                    // from the chosen display name.
                                    member.put("nameCard", v2TIMGroupMemberFullInfo.getNameCard());
                                    members.add(member);

                                }
                            }
                            // Replies once with the built list, which is empty when every member
                            // is the current user.
                            reply.reply(members);
                        }
                        @Override
                        public void onError(int i, String s) {
                            reply.reply(null);
                        }
                    });
                }
                if ("getGroupList".equals(method)) {
                    // Each joined group becomes a map with groupID, groupName and faceURL. This
                    // key is spelled faceURL, while member maps use faceUrl.
                    V2TIMManager.getGroupManager().getJoinedGroupList(new V2TIMValueCallback<List<V2TIMGroupInfo>>() {
                        @Override
                        public void onSuccess(List<V2TIMGroupInfo> v2TIMGroupInfos) {
                            System.out.println(v2TIMGroupInfos);
                            List<Map<String, Object>> groups = new ArrayList<>();
                            for (V2TIMGroupInfo v2TIMGroupInfo : v2TIMGroupInfos) {
                                Map<String, Object> group = new HashMap<>();
                                group.put("groupID", v2TIMGroupInfo.getGroupID());
                                group.put("groupName", v2TIMGroupInfo.getGroupName());
                                group.put("faceURL", v2TIMGroupInfo.getFaceUrl());
                                groups.add(group);
                            }
                            reply.reply(groups);
                        }
                        @Override
                        public void onError(int i, String s) {
                            reply.reply(null);
                        }
                    });
                }
                        // Reads lower-case groupId/userId keys, unlike the history requests'
                        // groupID/userID. A group ID marks that group as read; otherwise the
                        // one-to-one conversation with userId is marked. Both callbacks are empty,
                        // so no reply is sent.
                        if ("markGroupMessageAsRead".equals(method)) {
                    int     IsGroup=0;
                    String id = (String) params.get("groupId");
                    if(id==null){
                        IsGroup=0;
                        id = (String) params.get("userId");
                    }else{
                        IsGroup=1;
                    }
                    if(IsGroup!=0){
                        V2TIMManager.getMessageManager().markGroupMessageAsRead(id, new V2TIMCallback() {
                            @Override
                            public void onSuccess() {

                            }
                            @Override
                            public void onError(int i, String s) {
                            }
                        });
                    }else{
                        V2TIMManager.getMessageManager().markC2CMessageAsRead(id, new V2TIMCallback() {
                            @Override
                            public void onSuccess() {
                            }
                            @Override
                            public void onError(int i, String s) {
                            }
                        });
                    }
                }
                if ("takeVideoMessage".equals(method)) {
                    String sendToGroupId=(String) params.get("groupId");
                    String sendToUserId=(String) params.get("userId");

                }
                // Builds an image message from the local imagePath and sends it to userId or
                // groupId. The send callback handles nothing, so the Dart side gets no reply.
                if ("takeImgMessage".equals(method)) {
                    String sendToGroupId=(String) params.get("groupId");
                    String sendToUserId=(String) params.get("userId");

                    String sendImgUrl=(String) params.get("imagePath");
                    V2TIMMessage imageMessage= V2TIMManager.getMessageManager().createImageMessage(sendImgUrl);
                    V2TIMManager.getMessageManager().sendMessage(imageMessage, sendToUserId, sendToGroupId, 0, false, null, new V2TIMSendCallback<V2TIMMessage>() {
                        @Override
                        public void onSuccess(V2TIMMessage v2TIMMessage) {

                        }

                        @Override
                        public void onError(int code, String desc) {
                            //发送消息失败
                        }

                        @Override
                        public void onProgress(int progress) {

                        }
                    });

                }
            if ("getConversationList".equals(method)) {
            }
            if ("logout".equals(method)) {

            }
        if ("login".equals(method)) {
                String loginUserId = (String) params.get("userId");
                String loginUserSig = (String) params.get("userSig");
            }

            // Deletes the conversation and replies with isSuccess as the string "1" or "0". On
            // failure the SDK's description is added under "desc".
            if ("deleteConversation".equals(method)) {
                String  conversationId= (String) params.get("conversationID");


                V2TIMManager.getConversationManager().deleteConversation(conversationId, new V2TIMCallback() {
                    @Override
                    public void onSuccess() {
                        Map<String, String> res = new HashMap<>();
                        res.put("isSuccess", "1");
                        reply.reply(res);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        Map<String, String> res = new HashMap<>();
                        res.put("isSuccess", "0");
                        res.put("desc", desc);
                        reply.reply(res);
                    }


                });

            }

                // The URL is read from a nested "params" map. The local name is everything after
                // the last slash, so a/b/c.html gives c.html, and a query string stays part of
                // that name.
                if ("downloadHtml".equals(method)) {
                    Map<String, Object> values = (Map<String, Object>)params.get("params");
                    String fileUrl = (String) values.get("fileUrl");

                    String[] parts = fileUrl.split("/");
                    String fileName = parts[parts.length - 1];
                    String workDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/"+"currentFileName"+"/"+fileName;
                    File file = new File(workDir);
                    // A file already present under that name is answered at once with status "1"
                    // and no "name" key, and the download is not started.
                    if (file.exists()) {
                        Map<String, String> res = new HashMap<>();
                        res.put("status", "1");
                        res.put("msg", "下载成功");
                        reply.reply(res);
                    }else {
                        // With the true flag, setPath treats ps as a folder, so the downloaded
                        // file is named by the library and that name comes back in the completed
                        // reply.
                        String ps=appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()+"/"+"currentFileName";
                        FileDownloader.getImpl().create(fileUrl).setPath(ps,true).setCallbackProgressTimes(300).setMinIntervalUpdateSpeed(400).setListener(new FileDownloadSampleListener() {
                            @Override
                            protected void completed(BaseDownloadTask task) {
                                super.completed(task);
                                // 下载成功
                                Map<String, String> res = new HashMap<>();
                                res.put("status", "1");
                                res.put("name", task.getFilename());
                                res.put("msg", "下载成功");
                                reply.reply(res);
                            }

                            // connected, paused, pending and progress only forward to the base
                            // listener, so the reply waits for completed or error.
                            @Override
                            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                                super.connected(task, etag, isContinue, soFarBytes, totalBytes);

                            }

                            @Override
                            protected void error(BaseDownloadTask task, Throwable e) {
                                super.error(task, e);
                                Map<String, String> res = new HashMap<>();
                                res.put("status", "0");
                                res.put("msg", "下载失败");
                                reply.reply(res);
                            }

                            @Override
                            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                super.paused(task, soFarBytes, totalBytes);

                            }

                            @Override
                            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                super.pending(task, soFarBytes, totalBytes);

                            }

                            @Override
                            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                super.progress(task, soFarBytes, totalBytes);


                            }
                        }).start();
                    }
                }

            // Unlike downloadHtml, this branch has no check for an existing file; the chain always
            // starts, and the reply from completed carries task.getFilename() under "name".
            if ("downloadPdf".equals(method)) {
                Map<String, Object> values = (Map<String, Object>)params.get("params");
            String fileUrl = (String) values.get("fileUrl");
            // Uses the same currentFileName folder as downloadHtml, so both kinds of download
            // share one directory.
            String  ps=appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()+"/"+"currentFileName";
                FileDownloader.getImpl().create(fileUrl).setPath(ps,true).setCallbackProgressTimes(300).setMinIntervalUpdateSpeed(400).setListener(new FileDownloadSampleListener() {
                    @Override
                    protected void completed(BaseDownloadTask task) {
                        super.completed(task);
                        // 下载成功
                        Map<String, String> res = new HashMap<>();
                        res.put("status", "1");
                        res.put("name", task.getFilename());
                        res.put("msg", "下载成功");
                        reply.reply(res);
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        super.connected(task, etag, isContinue, soFarBytes, totalBytes);

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        super.error(task, e);
                        Map<String, String> res = new HashMap<>();
                        res.put("status", "0");
                        res.put("msg", "下载失败");
                        reply.reply(res);
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        super.paused(task, soFarBytes, totalBytes);

                    }

                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        super.pending(task, soFarBytes, totalBytes);

                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        super.progress(task, soFarBytes, totalBytes);


                    }
                }) .start();
            }
            if ("saveImage".equals(method)) {
                String fileUrl = (String) params.get("fileUrl");
                // The URL is opened on a new thread because Android throws
                // NetworkOnMainThreadException for network access on the main thread. The decoded
                // image goes into the album with status "1"; no image, or a failure, gives "0".
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        { //网络获取图片
                            try {
                                URL url = new URL(fileUrl);
                                InputStream inputStream = url.openStream();
                                // insertImage adds the decoded bitmap to the image store and
                                // returns the new row's URI string, or null when nothing was
                                // inserted.
                                String saved = MediaStore.Images.Media.insertImage(appContext.getContentResolver(), BitmapFactory.decodeStream(inputStream), null, null);
                                inputStream.close();
                                Map<String, String> res = new HashMap<>();
                                res.put("status", saved == null ? "0" : "1");
                                reply.reply(res);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Map<String, String> res = new HashMap<>();
                                res.put("status", "0");
                                reply.reply(res);
                            }

                        }
                    }
                }).start();

            }

                // The folder comes from StoragePaths.getVideoDir, and the reply is sent from the
                // error or completed callback.
                if ("saveVideo".equals(method)) {
                    String fileUrl = (String) params.get("fileUrl");
                    // The video is first downloaded into the app's video folder and then handed to
                    // saveVideoToAlbum from the completed callback.
                    String  ps= StoragePaths.getVideoDir(appContext);
                    FileDownloader.getImpl().create(fileUrl).setPath(ps,true).setCallbackProgressTimes(300).setMinIntervalUpdateSpeed(400).setListener(new FileDownloadSampleListener() {
                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {
                            super.error(task, e);
                            Map<String, String> res = new HashMap<>();
                            res.put("status", "0");
                            res.put("msg", "下载失败");
                            reply.reply(res);
                        }

                        @Override
                        protected void completed(BaseDownloadTask task) {
                            super.completed(task);
                            // 下载成功
                            boolean saved = saveVideoToAlbum(appContext,ps+"/"+task.getFilename());
                            Map<String, String> res = new HashMap<>();
                            // A download that finished but could not be saved still replies with
                            // status "0", carrying a different msg from a download error.
                            res.put("status", saved ? "1" : "0");
                            res.put("msg", saved ? "下载成功" : "保存失败");
                            reply.reply(res);
                        }
                    }) .start();
                }

                // Writes the byte array from fileData under StoragePaths.getFileDir with the given
                // fileName. The reply has status "1" and the written path, or status "0".
                if ("saveFile".equals(method)) {
                    String fileName = (String) params.get("fileName");
                    byte []fileData = (byte[]) params.get("fileData");
                    try {
                        String baseDir = StoragePaths.getFileDir(appContext);
                        String path = baseDir + "/" + fileName;
                        File file = new File(path);
                        // Canonical paths resolve ".." and links before the prefix test. For
                        // example, "../x" resolves outside baseDir and is rejected. "." resolves
                        // to baseDir itself, which lacks the trailing separator and is rejected
                        // too. The IOException goes to the outer catch, which replies status "0".
                        String basePath = new File(baseDir).getCanonicalPath();
                        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                            throw new IOException("Invalid file name: " + fileName);
                        }
                        BufferedOutputStream bos = null;
                        // Set true only after write and flush succeed, and reset to false if close
                        // fails. This keeps "path" in the reply only for a file that was fully
                        // written.
                        boolean written = false;
                        try{
                            bos= new BufferedOutputStream(new FileOutputStream(file));
                            // A null fileData throws a NullPointerException, which these catches
                            // do not handle. The finally block still closes the stream, and the
                            // outer catch replies status "0".
                            bos.write(fileData);
                            bos.flush();
                            written = true;
                        }catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }finally{
                            try {
                                if(bos!=null){
                                    bos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                written = false;
                            }
                        }
                        Map<String, String> res = new HashMap<>();
                        res.put("status", written ? "1" : "0");
                        if (written) {
                            res.put("path",file.getPath());
                        }
                        reply.reply(res);
                    } catch (Exception e) {
                        Map<String, String> res = new HashMap<>();
                        res.put("status", "0");
                        reply.reply(res);
                    }


                }

                // The folder comes from StoragePaths.getMessageFileDir. The reply from completed
                // carries no "name" key.
                if ("saveMessageFile".equals(method)) {

                    String  ps= StoragePaths.getMessageFileDir(appContext);
                    System.out.println(ps);

                    String fileUrl = (String) params.get("fileUrl");
                    // The library names the downloaded file inside the message-file folder, and
                    // the reply does not tell the Dart side which name it chose.
                    FileDownloader.getImpl().create(fileUrl).setPath(ps,true).setCallbackProgressTimes(300).setMinIntervalUpdateSpeed(400).setListener(new FileDownloadSampleListener() {
                        @Override
                        protected void completed(BaseDownloadTask task) {
                            super.completed(task);
                            // 下载成功
                            Map<String, String> res = new HashMap<>();
                            res.put("status", "1");
                            res.put("msg", "下载成功");
                            reply.reply(res);
                        }

                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {
                            super.error(task, e);
                            Map<String, String> res = new HashMap<>();
                            res.put("status", "0");
                            res.put("msg", "下载失败");
                            reply.reply(res);
                        }
                    }).start();
                }
            }
        });
    }

}
