package app.chat.card;

import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches the files that the chat's attachment rows ask for, one after another, into the chat's file folder,
 * and tells the rows which messages' files are still on their way.
 */
public final class AttachmentUploadManager {
    private static final AttachmentUploadManager INSTANCE = new AttachmentUploadManager();

    private final Set<String> inProgress = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OkHttpClient client = new OkHttpClient();

    private AttachmentUploadManager() {
    }

    public static AttachmentUploadManager getInstance() {
        return INSTANCE;
    }

    /** Whether the file of message [messageId] is queued or being fetched. */
    public boolean isInProgress(String messageId) {
        return messageId != null && inProgress.contains(messageId);
    }

    /**
     * Queues the file at [url] of message [messageId] in chat [chatId], to be stored as [fileName]; [size] is the
     * expected size in bytes. A message whose file is already on its way is not queued twice.
     */
    public void enqueue(String chatId, String messageId, String url, String fileName, long size) {
        if (messageId == null || url == null || !inProgress.add(messageId)) {
            return;
        }
        executor.execute(() -> {
            File target = null;
            try {
                target = ImageUtils.getFileFromDisk(fileName);
                Request request = new Request.Builder().url(url).build();
                try (Response response = client.newCall(request).execute()) {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        throw new java.io.IOException("Download of " + messageId + " in " + chatId + " failed: " + response.code());
                    }
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
                if (size > 0 && target.length() < size) {
                    throw new java.io.IOException("Download of " + messageId + " is incomplete");
                }
            } catch (Exception e) {
                if (target != null && target.exists()) {
                    target.delete();
                }
                LiveChatUtil.log(e);
            } finally {
                inProgress.remove(messageId);
            }
        });
    }
}
