/*
 * Receives the list of stored download infos from an asynchronous query.
 */
package app.push;

import java.util.List;

public interface ListCallback {
    void onResult(List<DownloadInfo> infos);
}
