/*
 * Holds the server reply whose userid field carries the script list as a JSON array string.
 */
package pcservice.Bean;

/**
 * 服务器返回结果，userid中为脚本列表的JSON数组
 */
public class Regist_Return {
    public String userid;
}
