package com.telvafen.dabaoapp.bean;

import java.util.List;

/**
 * The server's answer to download/list.
 */
public class DownloadListBean {
    public List<DownloadActBean> response;

    public List<DownloadActBean> getResponse() {
        return response;
    }
}
