/*
 * One list entry, identified only by its package name.
 */
package ui.bean;

/**
 * 脚本应用
 */
public class Script_Apps {
    public String pageName; //脚本包名
}
