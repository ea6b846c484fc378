/*
 * Uploads a local file through an Uploader service looked up in ServiceRegistry, either on the
 * calling thread or on a cached executor. Both public entry points go through dispatchUpload,
 * which validates the names, resolves the uploader and wraps doUpload in a task. doUpload works
 * out the final path and remote name, prepares the uploader with the shared UploadHelper and its
 * config for the provider, then calls upload. Failures before or during the upload call are
 * reported through notifyFailure.
 */
package analytics;

import android.text.TextUtils;

import ossupload.PathHelper;
import ossupload.UploadHelper;
import ossupload.Uploader;

import com.common.common.utils.LogUtil;
import com.common.common.workmanager.ExecutorFactory;
import com.common.common.workmanager.NamedRunnable;
import com.common.route.oss.OSSProvider;

import java.io.File;

import service.ServiceRegistry;

public class OssUploadProviderImpl implements OSSProvider {

    /**
     * A single helper is shared by all uploads; it is handed to prepare together with its config
     * for the provider.
     */
    private final UploadHelper uploadHelper = new UploadHelper();

    // -------------------- 模板方法 --------------------

    @Override
    public void uploadFile(String provider,
                           String uploadFoldName,
                           String fileName,
                           String filePath,
                           boolean isFullPath,
                           OnUploadListener callback) {

        // Runs on the caller's thread; isAsync is also passed on to the uploader itself.
        dispatchUpload(false,provider, uploadFoldName, fileName, filePath, isFullPath, callback);
    }

    @Override
    public void uploadFileAsync(String provider,
                                String uploadFoldName,
                                String fileName,
                                String filePath,
                                boolean isFullPath,
                                OnUploadListener callback) {

        dispatchUpload( true,provider, uploadFoldName, fileName, filePath, isFullPath, callback);
    }

    // -------------------- 核心模板 --------------------

    private void dispatchUpload(boolean isAsync,
                                String provider,
                                String uploadFoldName,
                                String fileName,
                                String filePath,
                                boolean isFullPath,
                                OnUploadListener callback) {

        // fileName and filePath must both be non-empty, or the callback gets an
        // IllegalArgumentException. uploadFoldName and provider may be empty.
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)) {
            notifyFailure(callback, new IllegalArgumentException("fileName or filePath is null"));
            return;
        }

        // The uploader is looked up on every call, so one registered after this object was created
        // is still found.
        final Uploader uploader = ServiceRegistry.getInstance().get(Uploader.class);
        if (uploader == null) {
            notifyFailure(callback, new IllegalArgumentException("OssUploaderProvider is null"));
            return;
        }

        Runnable task = () -> doUpload(isFullPath, fileName, filePath, uploadFoldName, provider, uploader, isAsync, callback);

        // In async mode doUpload runs on a cached executor thread, and its exceptions are caught
        // and reported on that thread.
        if (isAsync) {
            ExecutorFactory.executeCached(new NamedRunnable("oss-upload-task") {
                @Override
                protected void execute() {
                    task.run();
                }
            });
        } else {
            task.run();
        }
    }

    // -------------------- 具体实现 --------------------

    private void doUpload(boolean isFullPath,
                          String fileName,
                          String filePath,
                          String uploadFoldName,
                          String provider,
                          Uploader uploader,
                          boolean isAsync,
                          OnUploadListener callback) {
        try {

            // With isFullPath the local path is resolved by PathHelper from fileName and filePath;
            // otherwise filePath is used as given.
            String finalFilePath = isFullPath ? PathHelper.resolve(fileName, filePath) : filePath;

            String finalFileName = fileName;

            // With a folder, the remote name is the folder plus the local file's base name, and
            // fileName is dropped: folder "logs" with path "/data/x/a.txt" gives "logs/a.txt".
            // Without a folder, fileName is used.
            if (!TextUtils.isEmpty(uploadFoldName)) {
                finalFileName = uploadFoldName + "/" + new File(finalFilePath).getName();
            }

            // prepare runs before every upload, so each call uses the current config for the
            // provider.
            uploader.prepare(
                    provider,
                    uploadHelper.getConfig(provider),
                    uploadHelper
            );

            uploader.upload(
                    isAsync,
                    finalFileName,
                    finalFilePath,
                    isFullPath,
                    callback
            );

        } catch (Exception e) {
            // Covers exceptions thrown by path resolution, prepare or upload. Failures the
            // uploader reports later reach the callback that was passed to it.
            notifyFailure(callback, e);
        }
    }

    // -------------------- 公共回调 --------------------

    private void notifyFailure(OnUploadListener callback, Exception e) {
        LogUtil.log("OSS_OSSProviderImpl", e.getMessage());
        if (callback != null) {
            callback.onFailed(e);
        }
    }

}
