/*
 * Plain holder for the three fields of an update reply, all kept as strings.
 */
package pcservice.Bean;

/**
 * tap_rc文件更新信息：下载地址;描述;版本号
 */
public class TapRcMsg {
    public String url;
    public String description;
    public String versionCode;
}
