/*
 * Holds the server's fields for one download as they arrive; the download tab also builds these
 * for local files, so that one adapter can show both.
 */
package com.telvafen.dabaoapp.bean;

/**
 * One of the user's download records on the server; the field names are the answer's keys.
 */
public class DownloadActBean {
    public int id;
    public int uid;
    public int gameid;
    public String path;
    public String package_name;
    public int status;
    public long size;
    public String grade;
    public String tag;
    public String subject;
    public String custom_tag;
    public String game_mobile_icon;
    public long create_time;

    /**
     * Arguments follow the field order. DownloadFragment.addFinished passes -1 for uid, gameid and
     * size, status 2, the url as path, the file name as subject and the info's extras as the icon.
     */
    public DownloadActBean(int id, int uid, int gameid, String path, String package_name, int status, long size,
                           String grade, String tag, String subject, String custom_tag, String game_mobile_icon,
                           long create_time) {
        this.id = id;
        this.uid = uid;
        this.gameid = gameid;
        this.path = path;
        this.package_name = package_name;
        this.status = status;
        this.size = size;
        this.grade = grade;
        this.tag = tag;
        this.subject = subject;
        this.custom_tag = custom_tag;
        this.game_mobile_icon = game_mobile_icon;
        this.create_time = create_time;
    }

    public int getId() {
        return id;
    }

    public int getUid() {
        return uid;
    }

    public String getPath() {
        return path;
    }

    /**
     * FinishedAdapter and DownloadFragment.refreshRow match rows to installed packages by this
     * value.
     */
    public String getPackage_name() {
        return package_name;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Status is the only field with a setter; every other field can change only through direct
     * assignment.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public long getSize() {
        return size;
    }

    public String getGrade() {
        return grade;
    }

    public String getTag() {
        return tag;
    }

    /**
     * The finished list shows this as the game's name, with ".apk" removed.
     */
    public String getSubject() {
        return subject;
    }

    public String getCustom_tag() {
        return custom_tag;
    }

    public String getGame_mobile_icon() {
        return game_mobile_icon;
    }
}
